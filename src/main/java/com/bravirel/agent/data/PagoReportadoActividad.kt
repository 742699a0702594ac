package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Actividad de un pago reportado. */
data class PagoReportadoActividad(
    @SerializedName("reporte_id") val reporteId: String? = null,
    val cliente: String? = null,
    val monto: Double? = null,
    val moneda: String? = null,
    val forma: String? = null,
    val estado: String? = null,
    @SerializedName("reportado_at") val reportadoAt: String? = null,
    @SerializedName("resuelto_rol") val resueltoRol: String? = null,
    @SerializedName("motivo_rechazo") val motivoRechazo: String? = null,
    @SerializedName("monto_confirmado") val montoConfirmado: Double? = null,
    val recibo: String? = null
)
