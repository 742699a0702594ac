package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Estado de cierre: si el agente puede trabajar y que dias tiene pendientes.
data class PuedeTrabajarCierre(
    val puede: Boolean? = null,
    @SerializedName("bloqueo_activo") val bloqueoActivo: Boolean? = null,
    @SerializedName("dia_hoy") val diaHoy: String? = null,
    @SerializedName("dias_pendientes") val diasPendientes: List<String>? = null,
    @SerializedName("cerro_hoy") val cerroHoy: Boolean? = null,
    val mensaje: String? = null
)
