package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * El estado de corte de la empresa, tal como lo manda el backend.
 */
data class EstadoCorte(
    val bloqueado: Boolean? = null,
    @SerializedName("quien_resuelve") val quienResuelve: String? = null,
    val motivo: String? = null,
    val supervisor: String? = null,
    @SerializedName("dia_pendiente") val diaPendiente: String? = null,
    @SerializedName("corte_pendiente_id") val cortePendienteId: String? = null,
    @SerializedName("freno_activo") val frenoActivo: Boolean? = null,
    @SerializedName("puede_trabajar") val puedeTrabajar: Boolean? = null,
    @SerializedName("puede_cobrar") val puedeCobrar: Boolean? = null,
)
