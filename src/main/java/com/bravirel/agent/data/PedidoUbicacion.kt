package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Respuesta a un pedido de ubicación.
 */
data class PedidoUbicacion(
    val success: Boolean = false,
    @SerializedName("request_id") val requestId: String? = null,
    @SerializedName("ya_estaba_en_vivo") val yaEstabaEnVivo: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val mensaje: String? = null
)
