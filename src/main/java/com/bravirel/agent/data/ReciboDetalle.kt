package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Línea del desglose por cuota: qué venció y cuánto se aplicó.
data class ReciboDetalle(
    val numero: Int? = null,
    val vence: String? = null,
    @SerializedName("aplicado_usd") val aplicadoUsd: Double? = null,
)
