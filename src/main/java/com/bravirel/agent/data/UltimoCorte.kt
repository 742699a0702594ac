package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class UltimoCorte(
    // Todos los campos son opcionales y llevan default.
    val id: String? = null,
    val dia: String? = null,
    val tipo: String? = null,
    val estado: String? = null,
    @SerializedName("cerrado_por_nombre") val cerradoPor: String? = null
)
