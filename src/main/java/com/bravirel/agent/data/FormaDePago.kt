package com.bravirel.agent.data

/** Una forma de pago que acepta el país (clave y nombre). */
data class FormaDePago(val clave: String? = null, val nombre: String? = null)
