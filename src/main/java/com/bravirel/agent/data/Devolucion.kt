/*
 * Carries one Devolucion record read from JSON by Gson, mapping snake_case keys such as loan_id to
 * camelCase properties; id, estado, moneda and amounts default to non-null values, while other
 * fields stay nullable.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * montoLocal is in the currency named by moneda, which defaults to USD, beside montoUsd;
 * timestamps stay unparsed strings.
 */
data class Devolucion(
    val id: String = "",
    @SerializedName("loan_id") val loanId: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    val cliente: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val estado: String = "",
    @SerializedName("solicitada_at") val solicitadaAt: String? = null,
    @SerializedName("solicitada_por") val solicitadaPor: String? = null,
    @SerializedName("entrega_limite_at") val entregaLimiteAt: String? = null,
    val moneda: String = "USD",
    @SerializedName("monto_local") val montoLocal: Double = 0.0,
    @SerializedName("monto_usd") val montoUsd: Double = 0.0,
    @SerializedName("recibida_at") val recibidaAt: String? = null,
    val comprobante: String? = null,
    @SerializedName("reclamo_texto") val reclamoTexto: String? = null,
    @SerializedName("cerrada_motivo") val cerradaMotivo: String? = null
)
