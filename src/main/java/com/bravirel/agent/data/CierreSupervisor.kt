/*
 * Describes one supervisor closing parsed by Gson. Every field is nullable and defaults to null,
 * so an absent JSON key gives null rather than zero or false.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Callers must null-check each value, including the flags confirmado and fueraDeDia, before using
 * it.
 */
data class CierreSupervisor(
    val id: String? = null,
    @SerializedName("dia_local") val diaLocal: String? = null,
    @SerializedName("cerrado_at") val cerradoAt: String? = null,
    @SerializedName("fuera_de_dia") val fueraDeDia: Boolean? = null,
    @SerializedName("contado_usd") val contadoUsd: Double? = null,
    @SerializedName("entregas_firmadas_usd") val entregasFirmadasUsd: Double? = null,
    @SerializedName("entregas_firmadas_n") val entregasFirmadasN: Int? = null,
    val nota: String? = null,
    val confirmado: Boolean? = null,
    @SerializedName("confirmado_at") val confirmadoAt: String? = null,
    @SerializedName("confirmado_por") val confirmadoPor: String? = null,
    @SerializedName("confirmacion_nota") val confirmacionNota: String? = null,
)
