package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Resumen de una entrega declarada. */
data class EntregaResumen(
    @SerializedName("delivery_id")     val deliveryId: String,
    @SerializedName("declarado_usd")   val declaradoUsd: Double,
    @SerializedName("declarado_at")    val declaradoAt: String?,
    @SerializedName("fuera_de_hora")   val fueraDeHora: Boolean = false,
)
