package com.bravirel.agent.data

/** Devoluciones del usuario, separadas en pendientes y recientes. */
data class MisDevoluciones(
    val pendientes: List<Devolucion> = emptyList(),
    val recientes: List<Devolucion> = emptyList(),
)
