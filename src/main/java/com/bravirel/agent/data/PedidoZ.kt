/*
 * Gson fills this record, mapping snake_case JSON keys to properties; every field defaults to
 * null, so missing keys stay null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * The pedidoAt and atendidoAt timestamps stay raw strings and are not parsed here.
 */
data class PedidoZ(
    @SerializedName("pedido_id") val pedidoId: String? = null,
    @SerializedName("pedido_por") val pedidoPor: String? = null,
    @SerializedName("pedido_por_rol") val pedidoPorRol: String? = null,
    val motivo: String? = null,
    @SerializedName("pedido_at") val pedidoAt: String? = null,
    val estado: String? = null,
    @SerializedName("atendido_at") val atendidoAt: String? = null
)
