package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Pago reportado por el agente.
 */
data class PagoReportado(
    val id: String,
    @SerializedName("alert_id") val alertId: String? = null,
    @SerializedName("client_id") val clientId: String,
    val cliente: String? = null,
    val telefono: String? = null,
    @SerializedName("loan_id") val loanId: String? = null,
    val monto: Double = 0.0,
    val moneda: String = "USD",
    val forma: String = "efectivo",
    val referencia: String? = null,
    @SerializedName("comprobante_path") val comprobantePath: String? = null,
    val nota: String? = null,
    @SerializedName("reportado_at") val reportadoAt: String? = null,
    // Saldo por cobrar del préstamo, en USD.
    @SerializedName("saldo_por_cobrar_usd") val saldoPorCobrarUsd: Double = 0.0,
    // Detalle del canal de pago, más específico que `forma`.
    @SerializedName("forma_detalle") val formaDetalle: String? = null,
    // Si viene y no está en blanco, tiene prioridad sobre los textos
    // inferidos desde `forma`.
    @SerializedName("forma_nombre") val formaNombre: String? = null
) {
    /**
     * A blank formaNombre falls through to the mapping below. Only "pago_movil" is renamed, to
     * "pago inmediato". Unknown codes are returned as they are, so this never yields null. For
     * example, forma "pago_movil" with formaNombre "  " gives "pago inmediato".
     */
    val formaTexto: String get() = formaNombre?.takeIf { it.isNotBlank() } ?: when (forma) {
        "efectivo" -> "efectivo"
        "pago_movil" -> "pago inmediato"
        "transferencia" -> "transferencia"
        else -> forma
    }
}
