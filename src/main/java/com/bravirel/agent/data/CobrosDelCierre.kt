/*
 * Gson-mapped count and USD total, split into efectivo, pago móvil and transferencia amounts;
 * unlike CobrosDelAsesor, each field defaults to zero instead of null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class CobrosDelCierre(
    val cantidad: Int = 0,
    @SerializedName("total_usd") val totalUsd: Double = 0.0,
    @SerializedName("efectivo_usd") val efectivoUsd: Double = 0.0,
    @SerializedName("pago_movil_usd") val pagoMovilUsd: Double = 0.0,
    @SerializedName("transferencia_usd") val transferenciaUsd: Double = 0.0,
)
