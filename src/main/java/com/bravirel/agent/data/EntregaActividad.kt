package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Actividad de una entrega declarada por un cobrador: lo declarado, lo recibido, la
 * diferencia y quién la firmó.
 */
data class EntregaActividad(
    @SerializedName("delivery_id") val deliveryId: String? = null,
    @SerializedName("declarada_at") val declaradaAt: String? = null,
    val estado: String? = null,
    @SerializedName("declarado_usd") val declaradoUsd: Double? = null,
    @SerializedName("recibido_usd") val recibidoUsd: Double? = null,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double? = null,
    @SerializedName("fuera_de_hora") val fueraDeHora: Boolean? = null,
    @SerializedName("firmado_por") val firmadoPor: String? = null,
    @SerializedName("nota_supervisor") val notaSupervisor: String? = null,
)
