package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Un compromiso de pago en la actividad de un cobrador. */
data class CompromisoActividad(
    @SerializedName("compromiso_id") val compromisoId: String? = null,
    val estado: String? = null,
    val cliente: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    @SerializedName("vence_at") val venceAt: String? = null,
    val firmado: Boolean? = null,
    @SerializedName("anulado_motivo") val anuladoMotivo: String? = null,
    val nota: String? = null,
)
