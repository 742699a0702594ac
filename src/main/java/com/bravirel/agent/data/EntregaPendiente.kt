package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Una entrega declarada por un cobrador, pendiente de confirmación.
 */
data class EntregaPendiente(
    @SerializedName("delivery_id")            val deliveryId: String,
    @SerializedName("agent_id")              val agentId: String,
    val cobrador: String?,
    @SerializedName("declarado_usd")         val declaradoUsd: Double,
    @SerializedName("saldo_sistema_usd")     val saldoSistemaUsd: Double,
    @SerializedName("declarado_at")          val declaradoAt: String?,
    @SerializedName("fuera_de_hora")         val fueraDeHora: Boolean = false,
    val nota: String?,
    val dia: String?,
    @SerializedName("es_de_mi_equipo")       val esDeMiEquipo: Boolean = true,
    @SerializedName("cobros_desde_el_ultimo_arqueo") val cobrosDesdeElUltimoArqueo: Int = 0,
)
