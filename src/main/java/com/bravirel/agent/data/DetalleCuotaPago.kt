/*
 * Plain JSON value holder whose amounts come from falta_usd and aplicado_usd; unlike nullable
 * quedo, numbers default to zero.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class DetalleCuotaPago(
    val numero: Int = 0,
    val quedo: String? = null,
    @SerializedName("falta_usd") val faltaUsd: Double = 0.0,
    @SerializedName("aplicado_usd") val aplicadoUsd: Double = 0.0
)
