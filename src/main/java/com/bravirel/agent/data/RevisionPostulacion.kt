package com.bravirel.agent.data

/**
 * Veredicto del módulo sobre una cédula: ¿este asesor puede capturar este titular?
 *
 * `consultado` marca si la consulta corrió. `puede` null = quedó desconocido.
 */
data class RevisionPostulacion(
    val consultado: Boolean = false,
    val puede: Boolean? = null,
    val mensaje: String? = null,
)
