package com.bravirel.agent.ui.alerts

/**
 * Un reporte de pago con su "resto", lo que falta cobrar.
 */
data class ReporteConResto(
    val reporteId: String,
    val cliente: String,
    val resto: Double,
)
