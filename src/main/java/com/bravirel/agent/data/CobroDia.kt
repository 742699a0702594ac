/*
 * Holds one day's collection summary parsed from JSON; every field is nullable, so an absent key
 * stays null rather than zero.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case JSON keys to these fields through SerializedName.
 */
data class CobroDia(
    val dia: String? = null,
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
    @SerializedName("efectivo_en_caja_usd") val efectivoEnCajaUsd: Double? = null,
    @SerializedName("otros_usd") val otrosUsd: Double? = null,
)
