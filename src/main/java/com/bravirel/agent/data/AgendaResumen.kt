package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Resumen de la agenda: compromisos, prometido vs cobrado.
 */
data class AgendaResumen(
    val compromisos: Int = 0,
    val vencidos: Int = 0,
    val cumplidos: Int = 0,
    @SerializedName("prometido_usd") val prometidoUsd: Double = 0.0,
    @SerializedName("cobrado_de_compromisos_usd") val cobradoUsd: Double = 0.0,
    val recordatorios: Int = 0,
)
