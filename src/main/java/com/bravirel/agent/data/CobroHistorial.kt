package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// ─── Historial de cobros ─────────────────────────────────────────────────
data class CobroHistorial(
    @SerializedName("payment_id") val paymentId: String? = null,
    val recibo: String? = null,
    val dia: String? = null,
    @SerializedName("hora_local") val horaLocal: String? = null,
    val cliente: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    @SerializedName("monto_original") val montoOriginal: Double? = null,
    val moneda: String? = null,
    val forma: String? = null,
    @SerializedName("recibido_por") val recibidoPor: String? = null,
    val cuotas: List<CuotaCobrada>? = null,
    val caja: EstadoCajaCobro? = null,
)
