package com.bravirel.agent.data

/** Tarjeta de un asesor con faltas pendientes. */
data class TarjetaAsesor(
    val agentId: String,
    val nombre: String,
    val telefono: String?,
    val gravedad: Gravedad,
    val filas: List<FilaFalta>,
    val esDeMiEquipo: Boolean,
    val rojas: Int,
    val masViejaMs: Long?
)
