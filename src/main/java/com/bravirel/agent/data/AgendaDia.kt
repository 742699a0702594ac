/*
 * Holds one agenda day from JSON: its date, a flag for today, stops, items and a summary.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class AgendaDia(
    val fecha: String? = null,
    @SerializedName("es_hoy") val esHoy: Boolean = false,
    val paradas: List<AgendaParada> = emptyList(),
    val items: List<AgendaItem> = emptyList(),
    val resumen: AgendaResumen = AgendaResumen(),
)
