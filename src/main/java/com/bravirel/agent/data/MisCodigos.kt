package com.bravirel.agent.data

/** Códigos del usuario: rol, código propio, franquicia y supervisor. */
data class MisCodigos(
    val rol: String? = null,
    val mio: String? = null,
    val franquicia: CodigoYNombre? = null,
    val supervisor: CodigoYNombre? = null,
)
