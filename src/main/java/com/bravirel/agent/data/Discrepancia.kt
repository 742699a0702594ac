/*
 * Models one cash discrepancy for a collector: declared and received USD amounts, their
 * difference, a status and follow-up entries, with snake_case JSON keys mapped through Gson's
 * SerializedName.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so estado is "abierta" and the amounts are 0.0 when not given.
 */
data class Discrepancia(
    val id: String = "",
    @SerializedName("agent_id") val agentId: String? = null,
    val cobrador: String? = null,
    val telefono: String? = null,
    val franquicia: String? = null,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double = 0.0,
    val nota: String? = null,
    val estado: String = "abierta",
    val seguimiento: List<SeguimientoDiscrepancia> = emptyList(),
    @SerializedName("declarado_usd") val declaradoUsd: Double = 0.0,
    @SerializedName("recibido_usd") val recibidoUsd: Double = 0.0,
)
