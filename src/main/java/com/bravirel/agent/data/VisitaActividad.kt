package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Una visita ya registrada (vista resumida). */
data class VisitaActividad(
    @SerializedName("visita_id") val visitaId: String? = null,
    val fecha: String? = null,
    val cliente: String? = null,
    val resultado: String? = null,
    @SerializedName("promesa_fecha") val promesaFecha: String? = null,
    val nota: String? = null
)
