package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Una entrega declarada por un cobrador, pendiente de confirmación.
 */
data class EntregaPendiente(
    @SerializedName("delivery_id")            val deliveryId: String = "",
    @SerializedName("agent_id")              val agentId: String = "",
    val cobrador: String? = null,
    @SerializedName("declarado_usd")         val declaradoUsd: Double = 0.0,
    @SerializedName("saldo_sistema_usd")     val saldoSistemaUsd: Double = 0.0,
    @SerializedName("declarado_at")          val declaradoAt: String? = null,
    @SerializedName("fuera_de_hora")         val fueraDeHora: Boolean = false,
    val nota: String? = null,
    val dia: String? = null,
    @SerializedName("es_de_mi_equipo")       val esDeMiEquipo: Boolean = true,
    @SerializedName("cobros_desde_el_ultimo_arqueo") val cobrosDesdeElUltimoArqueo: Int = 0,
)
