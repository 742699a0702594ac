package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Historial de cobros de un rango de fechas (desde/hasta). */
data class HistorialCobros(
    val desde: String? = null,
    val hasta: String? = null,
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
    val truncado: Boolean? = null,
    @SerializedName("por_dia") val porDia: List<CobroDia>? = null,
    val cobros: List<CobroHistorial>? = null,
)
