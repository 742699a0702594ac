package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Saldo de caja del agente y su tope, con lo cobrado hoy y en el mes.
 * Todo JSON snake_case.
 *
 * @property cobradoHoyUsd/cobrosHoy recaudación DEL DÍA.
 * @property cobradoMesUsd/cobrosMes cobrado DEL MES por el agente.
 * @property fecha día de referencia.
 */
data class CashBalance(
    @SerializedName("saldo_usd") val balanceUsd: Double = 0.0,
    @SerializedName("tope_usd") val maxLimitUsd: Double = 0.0,
    @SerializedName("cobrado_hoy_usd") val cobradoHoyUsd: Double = 0.0,
    @SerializedName("cobros_hoy") val cobrosHoy: Int = 0,
    @SerializedName("cobrado_mes_usd") val cobradoMesUsd: Double = 0.0,
    @SerializedName("cobros_mes") val cobrosMes: Int = 0,
    val fecha: String? = null,
)
