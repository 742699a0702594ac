/*
 * Holds one adviser's cash-cut summary as fetchCortesEquipo decodes it: SerializedName binds the
 * snake_case keys, and null defaults leave absent keys as null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class AsesorCortes(
    @SerializedName("agent_id") val agentId: String? = null,
    val nombre: String? = null,
    @SerializedName("efectivo_en_caja_usd") val efectivoEnCajaUsd: Double? = null,
    val estado: EstadoCorte? = null,
    @SerializedName("por_cerrar") val porCerrar: List<CortePorCerrar>? = null,
    @SerializedName("ultimo_corte") val ultimoCorte: UltimoCorte? = null,
    @SerializedName("z_pedido_pendiente") val zPedidoPendiente: PedidoZ? = null,
    @SerializedName("sobrantes_abiertos") val sobrantesAbiertos: List<SobranteAbierto>? = null
)
