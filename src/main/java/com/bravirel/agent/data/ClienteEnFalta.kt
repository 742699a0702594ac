/*
 * Holds one overdue client's collection status as Gson reads it from JSON. Annotated fields map
 * snake_case keys, and the rest use the property name as the key.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and a key missing from
 * the JSON leaves zero, false or null.
 */
data class ClienteEnFalta(
    @SerializedName("agent_id") val agentId: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    @SerializedName("loan_id") val loanId: String? = null,
    val cliente: String? = null,
    val telefono: String? = null,
    @SerializedName("telefono_alterno") val telefonoAlterno: String? = null,
    @SerializedName("cuotas_vencidas") val cuotasVencidas: Int = 0,
    @SerializedName("dias_atraso") val diasAtraso: Int = 0,
    @SerializedName("monto_vencido_usd") val montoVencidoUsd: Double = 0.0,
    @SerializedName("recargo_pendiente_usd") val recargoPendienteUsd: Double = 0.0,
    val semaforo: String? = null,
    @SerializedName("debe_bloquear") val debeBloquear: Boolean = false,
    @SerializedName("compromiso_at") val compromisoAt: String? = null,
    @SerializedName("compromiso_vencido") val compromisoVencido: Boolean = false,
    @SerializedName("ultima_visita") val ultimaVisita: String? = null
)
