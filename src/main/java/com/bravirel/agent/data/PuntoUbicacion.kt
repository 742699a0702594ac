package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Un punto de ubicacion con precision, hora y si fue simulado.
data class PuntoUbicacion(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    @SerializedName("precision_m") val precisionM: Double? = null,
    val hora: String? = null,
    val simulada: Boolean = false
)
