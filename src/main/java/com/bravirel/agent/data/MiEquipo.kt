/*
 * Gson model of one JSON object with snake_case keys.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep defaults: rol "supervisor", cobradores empty, amounts 0.0; only the two counts
 * default to null.
 */
data class MiEquipo(
    val rol: String = "supervisor",
    val cobradores: List<CobradorDelEquipo> = emptyList(),
    @SerializedName("entregas_por_confirmar") val entregasPorConfirmar: Int? = null,
    @SerializedName("candados_por_aprobar") val candadosPorAprobar: Int? = null,
    @SerializedName("efectivo_en_calle_usd") val efectivoEnCalleUsd: Double = 0.0,
    @SerializedName("cobrado_hoy_usd") val cobradoHoyUsd: Double = 0.0,
    @SerializedName("mi_efectivo_en_mano_usd") val miEfectivoEnManoUsd: Double = 0.0,
)
