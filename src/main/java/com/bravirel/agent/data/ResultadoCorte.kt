/*
 * Holds a cut result read from JSON by Gson. Every field is nullable and defaults to null, so any
 * key missing from a response simply stays null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class ResultadoCorte(
    val success: Boolean? = null,
    @SerializedName("corte_id") val corteId: String? = null,
    val dia: String? = null,
    val tipo: String? = null,
    val estado: String? = null,
    val mensaje: String? = null,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double? = null,
    @SerializedName("cortes_forzados") val cortesForzados: Int? = null,
    @SerializedName("efectivo_sistema_usd") val efectivoSistemaUsd: Double? = null,
    @SerializedName("efectivo_contado_usd") val efectivoContadoUsd: Double? = null,
    val resultado: String? = null,
    @SerializedName("sobrante_usd") val sobranteUsd: Double? = null,
    @SerializedName("entrega_id") val entregaId: String? = null,
    @SerializedName("z_pedido") val zPedido: PedidoZ? = null,
    @SerializedName("firmado_usd") val firmadoUsd: Double? = null,
    @SerializedName("sobrante_recibido_usd") val sobranteRecibidoUsd: Double? = null,
    val sobrante: SobranteCorte? = null,
    @SerializedName("pedido_id") val pedidoId: String? = null
)
