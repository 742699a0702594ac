/*
 * Maps a payment-resolution response, with SerializedName linking the keys reporte_id and
 * applied_usd; every field is nullable or defaulted, so unset values stay null or false.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class RespuestaResolverPago(
    val success: Boolean = false,
    @SerializedName("reporte_id") val reporteId: String? = null,
    val estado: String? = null,
    val recibo: String? = null,
    @SerializedName("applied_usd") val aplicadoUsd: Double? = null,
    val motivo: String? = null,
    val status: String? = null,
    val detalle: List<DetalleCuotaPago>? = null
)
