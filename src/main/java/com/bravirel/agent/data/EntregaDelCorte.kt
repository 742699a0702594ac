package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Entrega incluida en un corte, con el monto declarado en USD.
 */
data class EntregaDelCorte(
    val id: String? = null,
    @SerializedName("declared_usd") val declaradoUsd: Double? = null,
)
