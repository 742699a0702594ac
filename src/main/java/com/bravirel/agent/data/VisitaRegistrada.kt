package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Una visita ya registrada. */
data class VisitaRegistrada(
    val resultado: String? = null,
    @SerializedName("promesa_fecha") val promesaFecha: String? = null,
    val nota: String? = null
)
