package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// La actividad de un cobrador en el rango de fechas [desde, hasta].
data class ActividadCobrador(
    val desde: String? = null,
    val hasta: String? = null,
    val truncado: Boolean? = null,
    val cobrador: DatosCobrador? = null,
    val resumen: ResumenActividad? = null,
    @SerializedName("cobros_detalle") val cobrosDetalle: HistorialCobros? = null,
    val visitas: List<VisitaActividad>? = null,
    val compromisos: List<CompromisoActividad>? = null,
    @SerializedName("pagos_reportados") val pagosReportados: List<PagoReportadoActividad>? = null,
    val entregas: List<EntregaActividad>? = null,
    val cierres: List<CierreActividad>? = null,
    @SerializedName("saldo_caja_usd") val saldoCajaUsd: Double? = null,
    @SerializedName("tope_caja_usd") val topeCajaUsd: Double? = null,
)
