package com.bravirel.agent.data

/** Métricas de actividad. Campos opcionales. */
data class ResumenActividad(
    val cobros: Int? = null,
    @com.google.gson.annotations.SerializedName("cobrado_usd") val cobradoUsd: Double? = null,
    val visitas: Int? = null,
    val promesas: Int? = null,
    @com.google.gson.annotations.SerializedName("compromisos_creados") val compromisosCreados: Int? = null,
    @com.google.gson.annotations.SerializedName("compromisos_cumplidos") val compromisosCumplidos: Int? = null,
    @com.google.gson.annotations.SerializedName("pagos_reportados") val pagosReportados: Int? = null,
    val entregas: Int? = null,
    val cierres: Int? = null,
)
