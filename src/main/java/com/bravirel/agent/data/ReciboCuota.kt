package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Cuota del plan de pagos del recibo.
data class ReciboCuota(
    val numero: Int? = null,
    val vence: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    @SerializedName("pagado_usd") val pagadoUsd: Double? = null,
    val estado: String? = null,
)
