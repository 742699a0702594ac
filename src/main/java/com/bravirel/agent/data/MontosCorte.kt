package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Montos de un corte, en USD, desglosados por forma de pago. */
data class MontosCorte(
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
    @SerializedName("efectivo_usd") val efectivoUsd: Double? = null,
    @SerializedName("pago_movil_usd") val pagoMovilUsd: Double? = null,
    @SerializedName("transferencia_usd") val transferenciaUsd: Double? = null,
)
