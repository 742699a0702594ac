/*
 * Holds a count and two USD amounts that Gson reads from snake_case keys; every field may be null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class CobrosDelAsesor(
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
    @SerializedName("efectivo_en_su_caja_usd") val efectivoEnSuCajaUsd: Double? = null,
)
