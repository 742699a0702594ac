/*
 * Gson model of one day's route: visit and overdue counts, USD amounts and the list of stops, with
 * non-null fields defaulting to zero, false or an empty list.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class RutaDelDia(
    val fecha: String? = null,
    val visitas: Int = 0,
    @SerializedName("en_mora") val enMora: Int = 0,
    @SerializedName("con_gracia") val conGracia: Int = 0,
    @SerializedName("por_cobrar_usd") val porCobrarUsd: Double = 0.0,
    @SerializedName("por_cobrar_hoy_usd") val porCobrarHoyUsd: Double? = null,
    @SerializedName("cobrado_hoy_usd") val cobradoHoyUsd: Double = 0.0,
    val visitados: Int = 0,
    @SerializedName("con_ubicacion") val conUbicacion: Boolean = false,
    val ruta: List<VisitaRuta> = emptyList(),
) {
    /** Pendiente de hoy: usa `porCobrarHoyUsd`; si el campo no viene,
     *  cae a `porCobrarUsd`. */
    val pendienteHoyUsd: Double
        get() = porCobrarHoyUsd ?: porCobrarUsd
}
