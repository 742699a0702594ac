/*
 * Gson model of a loan's collectible balance: availability with a reason string, the oldest
 * pending installment, overdue counts and USD totals.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class SaldoACobrar(
    val disponible: Boolean = false,
    val motivo: String? = null,
    @SerializedName("loan_id") val loanId: String? = null,
    @SerializedName("cuota_mas_vieja") val cuotaMasVieja: CuotaPendiente? = null,
    @SerializedName("es_la_mas_vieja") val esLaMasVieja: Boolean = true,
    @SerializedName("cuotas_vencidas") val cuotasVencidas: Int = 0,
    @SerializedName("vencido_usd") val vencidoUsd: Double = 0.0,
    @SerializedName("saldo_total_usd") val saldoTotalUsd: Double = 0.0,
    val cuotas: List<CuotaPendiente>? = null,
    val aviso: String? = null,
)
