package com.bravirel.agent.data

/** La franquicia del agente: nombre, ciudad y código del país. */
data class Franquicia(
    val nombre: String? = null,
    val ciudad: String? = null,
    val pais: String? = null,
)
