package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Sesión de compartir ubicación. */
data class SesionUbicacion(
    val estado: String = "esperando_telefono",
    @SerializedName("expires_at") val expiresAt: String? = null,
    val puntos: List<PuntoUbicacion> = emptyList(),
    @SerializedName("ultima_conocida") val ultimaConocida: PuntoUbicacion? = null
)
