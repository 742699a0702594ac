package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Una cuota pendiente con su faltante.
data class CuotaPendiente(
    @SerializedName("installment_id") val installmentId: String? = null,
    val numero: Int? = null,
    val vence: String? = null,
    @SerializedName("falta_usd") val faltaUsd: Double? = null,
    val vencida: Boolean = false,
)
