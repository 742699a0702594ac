package com.bravirel.agent.ui.alerts

/**
 * Una cuota que toca la simulación del pago: número, vencimiento,
 * el USD aplicado y el tipo de ajuste. Es una fila de la vista previa.
 */
data class CuotaAplicada(
    val numero: Int,
    val vence: String,
    val usd: Double,
    val tipo: String,
)
