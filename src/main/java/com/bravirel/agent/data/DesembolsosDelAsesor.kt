/*
 * Gson maps the snake_case keys total_usd, efectivo_usd and otros_usd onto these properties, and
 * every field is nullable, so a missing value reads as null rather than zero.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class DesembolsosDelAsesor(
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
    @SerializedName("efectivo_usd") val efectivoUsd: Double? = null,
    @SerializedName("otros_usd") val otrosUsd: Double? = null
)
