package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * La ESCALERA de un cliente: en qué escalón está el cliente y qué toca hacer.
 */
data class EscaleraCliente(
    val cliente: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    /** Clave del escalón; "al_dia" si no llega. */
    val escalon: String = "al_dia",
    /** Días vencidos. */
    @SerializedName("dias_mora") val diasMora: Int = 0,
    @SerializedName("vencido_usd") val vencidoUsd: Double = 0.0,
    /** Cuándo salió el primer aviso. null = sin aviso. */
    @SerializedName("primer_aviso") val primerAviso: String? = null,
    /** Si hoy se dejaría pedir el candado. */
    @SerializedName("puede_pedir_candado") val puedePedirCandado: Boolean = false,
    /** Desde cuándo se podrá pedir. */
    @SerializedName("podra_pedir_desde") val podraPedirDesde: String? = null,
    /** Horas de aviso; 24 si no llega. */
    @SerializedName("horas_de_aviso") val horasDeAviso: Int = 24,
    @SerializedName("que_hacer") val queHacer: String? = null
)
