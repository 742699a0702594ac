/*
 * Carries an outcome read from JSON with Gson, where each @SerializedName ties a snake_case key to
 * its Kotlin field.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Only the two flags have defaults; the id, every amount and the message are nullable.
 */
data class ResultadoEntrega(
    val success: Boolean = false,
    @SerializedName("delivery_id") val deliveryId: String?,
    @SerializedName("declarado_usd") val declaradoUsd: Double?,
    @SerializedName("recibido_usd") val recibidoUsd: Double?,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double?,
    @SerializedName("caja_despues_usd") val cajaDespuesUsd: Double?,
    @SerializedName("fuera_de_hora") val fueraDeHora: Boolean = false,
    val mensaje: String?
)
