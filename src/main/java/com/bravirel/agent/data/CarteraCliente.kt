package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Un registro por cliente de la cartera. Los campos que faltan en el JSON toman
 * el valor por defecto; [semaforo] vale "sin_credito" si no llega.
 */
data class CarteraCliente(
    @SerializedName("client_id") val clientId: String = "",
    val nombre: String? = null,
    val telefono: String? = null,
    @SerializedName("prestamos_vivos") val prestamosVivos: Int = 0,
    @SerializedName("prestamos_total") val prestamosTotal: Int? = null,
    @SerializedName("saldo_usd") val saldoUsd: Double = 0.0,
    @SerializedName("vencido_usd") val vencidoUsd: Double? = null,
    @SerializedName("recargo_usd") val recargoUsd: Double? = null,
    @SerializedName("cuotas_vencidas") val cuotasVencidas: Int = 0,
    @SerializedName("dias_atraso") val diasAtraso: Int = 0,
    val semaforo: String = "sin_credito",
    @SerializedName("proxima_fecha") val proximaFecha: String? = null,
    @SerializedName("proxima_monto_usd") val proximaMontoUsd: Double? = null,
    val protegido: Boolean? = null,
    @SerializedName("compromisos_pendientes") val compromisosPendientes: Int? = null,
    @SerializedName("pagos_reportados_pendientes") val pagosReportadosPendientes: Int? = null,
)
