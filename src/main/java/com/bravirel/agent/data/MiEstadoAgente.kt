package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Estado y caja del agente. */
data class MiEstadoAgente(
    val rol: String,
    @SerializedName("agent_id") val agentId: String?,
    val nombre: String?,
    val zona: String?,
    val estado: String,
    @SerializedName("puede_trabajar") val puedeTrabajar: Boolean,
    @SerializedName("caja_usd") val cajaUsd: Double,
    @SerializedName("tope_caja_usd") val topeCajaUsd: Double,
    val mensaje: String?,
    val franquicia: Franquicia? = null,
    @SerializedName("alertas_sin_leer") val alertasSinLeer: Int = 0,
    val nivel: String? = null,
    @SerializedName("nivel_score") val nivelScore: Double? = null,
)
