/*
 * Gson-read summary of items awaiting endorsement: three counters, a truncado flag, an optional
 * notaMinima and optional gastos and gracias lists.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON leave 0, false or null.
 */
data class PendientesDeAval(
    @SerializedName("total_gastos") val totalGastos: Int = 0,
    @SerializedName("total_gracias") val totalGracias: Int = 0,
    @SerializedName("por_avalar") val porAvalar: Int = 0,
    val truncado: Boolean = false,
    @SerializedName("nota_minima") val notaMinima: Int? = null,
    val gastos: List<GastoPorAvalar>? = null,
    val gracias: List<GraciaPorAvalar>? = null
)
