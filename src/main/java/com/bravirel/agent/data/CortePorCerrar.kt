package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Corte pendiente de cierre de un asesor.
data class CortePorCerrar(
    @SerializedName("corte_id") val corteId: String? = null,
    val dia: String? = null,
    val tipo: String? = null,
    @SerializedName("enviado_at") val enviadoAt: String? = null,
    @SerializedName("efectivo_sistema_usd") val efectivoSistemaUsd: Double? = null,
    @SerializedName("efectivo_contado_usd") val efectivoContadoUsd: Double? = null,
    @SerializedName("entrega_id") val entregaId: String? = null,
    val resumen: ResumenCorte? = null,
    @SerializedName("diferencia_usd") val diferenciaUsd: Double? = null,
    val resultado: String? = null,
    val sobrante: SobranteCorte? = null,
    @SerializedName("z_pedido") val zPedido: PedidoZ? = null,
)
