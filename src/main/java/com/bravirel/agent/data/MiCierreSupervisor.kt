/*
 * Holds a supervisor's daily-close status as read by Gson, with each property bound to a
 * snake_case JSON key through @SerializedName. Every field is nullable with a null default, so any
 * key missing from the response simply leaves its property null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class MiCierreSupervisor(
    @SerializedName("dia_hoy") val diaHoy: String? = null,
    @SerializedName("zona_horaria") val zonaHoraria: String? = null,
    @SerializedName("hora_local") val horaLocal: Int? = null,
    @SerializedName("hora_inicio_cierre") val horaInicioCierre: Int? = null,
    @SerializedName("puede_cerrar_hoy") val puedeCerrarHoy: Boolean? = null,
    @SerializedName("cerro_hoy") val cerroHoy: Boolean? = null,
    @SerializedName("dias_pendientes") val diasPendientes: List<String>? = null,
    @SerializedName("entregas_firmadas_hoy_usd") val entregasFirmadasHoyUsd: Double? = null,
    @SerializedName("entregas_firmadas_hoy_n") val entregasFirmadasHoyN: Int? = null,
    @SerializedName("foto_max_horas") val fotoMaxHoras: Int? = null
)
