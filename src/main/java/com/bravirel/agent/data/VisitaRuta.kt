package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// ── Ruta del asesor ───────────────────────────────────────────────────────

data class VisitaRuta(
    @SerializedName("client_id") val clientId: String,
    val nombre: String,
    val cedula: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    @SerializedName("distancia_km") val distanciaKm: Double? = null,
    @SerializedName("loan_id") val loanId: String? = null,
    @SerializedName("installment_id") val installmentId: String? = null,
    val cuota: Int = 0,
    @SerializedName("cuotas_total") val cuotasTotal: Int = 0,
    val vence: String? = null,
    @SerializedName("dias_vencido") val diasVencido: Int = 0,
    @SerializedName("monto_usd") val montoUsd: Double = 0.0,
    @SerializedName("debe_hoy_usd") val debeHoyUsd: Double? = null,
    @SerializedName("cobrado_hoy_usd") val cobradoHoyUsd: Double = 0.0,
    @SerializedName("con_gracia") val conGracia: Boolean = false,
    val urgencia: String = "proxima",
    @SerializedName("visita_hoy") val visitaHoy: VisitaRegistrada? = null,
    // Datos de la asignación hecha por el supervisor.
    @SerializedName("asignada_por_supervisor") val asignadaPorSupervisor: Boolean? = null,
    @SerializedName("asignada_por") val asignadaPor: String? = null,
    @SerializedName("asignacion_nota") val asignacionNota: String? = null,
)
