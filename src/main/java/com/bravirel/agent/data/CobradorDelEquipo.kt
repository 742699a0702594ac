package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Cada cobrador del equipo. */
data class CobradorDelEquipo(
    @SerializedName("agent_id") val agentId: String = "",
    val nombre: String? = null,
    val telefono: String? = null,
    val zona: String? = null,
    val nivel: String? = null,
    @SerializedName("nivel_score") val nivelScore: Double? = null,
    val clientes: Int = 0,
    @SerializedName("cobrado_hoy_usd") val cobradoHoyUsd: Double = 0.0,
    @SerializedName("cobros_hoy") val cobrosHoy: Int = 0,
    @SerializedName("efectivo_en_mano_usd") val efectivoEnManoUsd: Double = 0.0,
    @SerializedName("tope_caja_usd") val topeCajaUsd: Double = 0.0,
    @SerializedName("sobre_el_tope") val sobreElTope: Boolean = false,
    @SerializedName("ultima_senal") val ultimaSenal: String? = null,
    @SerializedName("entrega_pendiente") val entregaPendiente: EntregaResumen? = null,
    @SerializedName("expediente_completo") val expedienteCompleto: Boolean = true,
    @SerializedName("es_de_mi_equipo") val esDeMiEquipo: Boolean = true,
)
