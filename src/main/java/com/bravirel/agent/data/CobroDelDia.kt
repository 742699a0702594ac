package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Un cobro del día. */
data class CobroDelDia(
    @SerializedName("payment_id") val paymentId: String,
    val recibo: String? = null,
    val cliente: String? = null,
    val cuota: Int = 0,
    @SerializedName("monto_local") val montoLocal: Double? = null,
    val moneda: String? = null,
    val usd: Double = 0.0,
    val metodo: String? = null,
    val hora: String? = null,
)
