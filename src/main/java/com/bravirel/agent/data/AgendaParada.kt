package com.bravirel.agent.data

/**
 * Una parada de la agenda.
 */
data class AgendaParada(
    val estado: String? = null,
    val motivo: String? = null,
    val zona: String? = null,
    val franquicia: String? = null,
)
