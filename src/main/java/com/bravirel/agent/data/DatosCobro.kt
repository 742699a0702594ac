package com.bravirel.agent.data

/**
 * Datos que el cobrador llena al registrar UNA cuota pagada.
 */
data class DatosCobro(
    val userId: String,
    val agentId: String,
    val cuotaId: String,
    val clienteId: String?,
    val cliente: String?,
    val cuotaNumero: Int,
    val monto: Double,
    val moneda: String,
    val forma: String,
    val referencia: String?,
    val tasaVista: Double?,
    val lat: Double?,
    val lng: Double?
)
