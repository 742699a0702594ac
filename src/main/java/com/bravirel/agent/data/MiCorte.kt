/*
 * Gson model of one JSON object; @SerializedName maps each snake_case key, and estado keeps its
 * field name as key.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so an absent key reads as null and callers must
 * check each one.
 */
data class MiCorte(
    val estado: EstadoCorte? = null,
    @SerializedName("freno_activo") val frenoActivo: Boolean? = null,
    @SerializedName("tipo_de_hoy") val tipoDeHoy: String? = null,
    @SerializedName("efectivo_en_caja_usd") val efectivoEnCajaUsd: Double? = null,
    @SerializedName("desde_el_ultimo_corte") val desdeElUltimoCorte: ResumenCorte? = null,
    @SerializedName("hay_movimiento") val hayMovimiento: Boolean? = null,
    @SerializedName("ultimo_corte") val ultimoCorte: UltimoCorte? = null,
    @SerializedName("entrega_pendiente") val entregaPendiente: EntregaDelCorte? = null,
    @SerializedName("z_pedido") val zPedido: PedidoZ? = null,
    @SerializedName("a_ciegas") val aCiegas: Boolean? = null,
)
