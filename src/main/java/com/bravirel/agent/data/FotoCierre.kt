package com.bravirel.agent.data

/** Las dos fotos del cierre de caja del supervisor; [clave] va en el nombre del archivo. */
enum class FotoCierre(val clave: String) { EFECTIVO("efectivo"), PLANILLA("planilla") }
