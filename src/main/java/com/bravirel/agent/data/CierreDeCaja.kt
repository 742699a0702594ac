/*
 * Holds a cash-register closing parsed by Gson, with snake_case JSON keys mapped onto camelCase
 * properties.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * horaDeCorte falls back to 18 when its key is absent.
 */
data class CierreDeCaja(
    @SerializedName("efectivo_en_caja_usd") val efectivoEnCajaUsd: Double = 0.0,
    @SerializedName("desde_local") val desdeLocal: String? = null,
    val cobros: CobrosDelCierre = CobrosDelCierre(),
    @SerializedName("fuera_de_hora") val fueraDeHora: Boolean = false,
    @SerializedName("hora_de_corte") val horaDeCorte: Int = 18,
    val mensaje: String? = null,
)
