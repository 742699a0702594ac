/*
 * The next level's target; Gson maps the snake_case JSON keys puntos_faltantes and
 * antiguedad_requerida_dias onto these fields.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class NivelSiguiente(
    val nivel: String? = null,
    @SerializedName("puntos_faltantes") val puntosFaltantes: Double? = null,
    @SerializedName("antiguedad_requerida_dias") val antiguedadRequeridaDias: Int = 0,
)
