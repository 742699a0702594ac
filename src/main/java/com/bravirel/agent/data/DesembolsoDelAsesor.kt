package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Un desembolso del asesor. */
data class DesembolsoDelAsesor(
    @SerializedName("loan_id") val loanId: String? = null,
    @SerializedName("cliente_id") val clienteId: String? = null,
    val cliente: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    val forma: String? = null,
    val dia: String? = null,
    @SerializedName("hora_local") val horaLocal: String? = null,
    @SerializedName("estado_credito") val estadoCredito: String? = null
)
