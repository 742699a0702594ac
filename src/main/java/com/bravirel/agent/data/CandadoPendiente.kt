package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Aviso/solicitud pendiente de un cliente.
data class CandadoPendiente(
    @SerializedName("lock_request_id") val lockRequestId: String,
    @SerializedName("client_id") val clientId: String,
    val cliente: String?,
    val cedula: String?,
    val telefono: String?,
    val cobrador: String?,
    @SerializedName("dias_mora") val diasMora: Int = 0,
    @SerializedName("saldo_vencido_usd") val saldoVencidoUsd: Double = 0.0,
    @SerializedName("saldo_al_solicitar_usd") val saldoAlSolicitarUsd: Double = 0.0,
    @SerializedName("ya_no_debe") val yaNoDebe: Boolean = false,
    val motivo: String?,
    @SerializedName("aviso_at") val avisoAt: String?,
    @SerializedName("solicitado_at") val solicitadoAt: String?,
    @SerializedName("tiene_equipo") val tieneEquipo: Boolean = false,
)
