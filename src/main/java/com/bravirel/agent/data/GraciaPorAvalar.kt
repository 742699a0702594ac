package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Solicitud de gracia/prórroga que necesita aval.
data class GraciaPorAvalar(
    val id: String = "",
    @SerializedName("client_id") val clientId: String? = null,
    val cliente: String? = null,
    val telefono: String? = null,
    val solicitud: String? = null,
    @SerializedName("tiene_soporte") val tieneSoporte: Boolean = false,
    val soporte: String? = null,
    val desde: String? = null,
    // Estado, nota y fecha del aval.
    @SerializedName("aval_estado") val avalEstado: String? = null,
    @SerializedName("aval_nota") val avalNota: String? = null,
    @SerializedName("aval_at") val avalAt: String? = null,
    // Deuda vencida del cliente: cuotas vencidas, días de atraso y monto en USD.
    @SerializedName("cuotas_vencidas") val cuotasVencidas: Int = 0,
    @SerializedName("dias_atraso") val diasAtraso: Int = 0,
    @SerializedName("monto_vencido_usd") val montoVencidoUsd: Double = 0.0,
)
