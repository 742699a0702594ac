package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Alertas del agente. */
data class MisAlertas(
    @SerializedName("sin_leer") val sinLeer: Int = 0,
    val alertas: List<AgentAlert> = emptyList(),
    // Ventana de la sirena, en minutos.
    @SerializedName("sirena_ventana_min") val sirenaVentanaMin: Int? = null,
)
