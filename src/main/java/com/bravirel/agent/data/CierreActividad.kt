/*
 * Holds one record that Gson deserializes, with @SerializedName mapping snake_case JSON keys onto
 * these properties.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so keys missing from the JSON stay null; cobros
 * has no annotation and matches the key with its own name.
 */
data class CierreActividad(
    @SerializedName("cierre_id") val cierreId: String? = null,
    @SerializedName("cerrado_at") val cerradoAt: String? = null,
    @SerializedName("contado_usd") val contadoUsd: Double? = null,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double? = null,
    @SerializedName("entregado_usd") val entregadoUsd: Double? = null,
    val cobros: Int? = null,
    @SerializedName("cobros_usd") val cobrosUsd: Double? = null,
    @SerializedName("firmado_por") val firmadoPor: String? = null,
)
