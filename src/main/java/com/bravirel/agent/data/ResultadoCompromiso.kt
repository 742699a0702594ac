package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Respuesta del registro de un compromiso de pago.
data class ResultadoCompromiso(
    val success: Boolean = false,
    @SerializedName("compromiso_id") val compromisoId: String? = null,
    val mensaje: String? = null,
    @SerializedName("vence_local") val venceLocal: String? = null
)
