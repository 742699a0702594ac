package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Una cuota cobrada. */
data class CuotaCobrada(
    val numero: Int? = null,
    val vence: String? = null,
    @SerializedName("aplicado_usd") val aplicadoUsd: Double? = null,
    val adelantada: Boolean? = null,
)
