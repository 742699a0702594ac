/*
 * Holds one Gson-mapped record whose snake_case JSON keys map onto camelCase properties.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so missing keys simply stay null.
 */
data class SobranteAbierto(
    @SerializedName("corte_id") val corteId: String? = null,
    val dia: String? = null,
    val tipo: String? = null,
    @SerializedName("declarado_usd") val declaradoUsd: Double? = null,
    @SerializedName("recibido_usd") val recibidoUsd: Double? = null,
    @SerializedName("creado_at") val creadoAt: String? = null
)
