/*
 * Holds a payload that Gson parses, with SerializedName mapping the snake_case JSON keys onto
 * camelCase Kotlin properties.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an absent key leaves its field null, or 0 for antiguedadDias.
 */
data class EscaleraNiveles(
    @SerializedName("nivel_actual") val nivelActual: String? = null,
    @SerializedName("puntaje_hoy") val puntajeHoy: Double? = null,
    @SerializedName("antiguedad_dias") val antiguedadDias: Int = 0,
    val niveles: List<NivelEscalon>? = null,
    @SerializedName("como_se_mide") val comoSeMide: List<ComoSeMide>? = null,
    val reglas: List<String>? = null,
    @SerializedName("pendiente_de_la_direccion") val pendienteDeLaDireccion: List<String>? = null
)
