/*
 * Holds a payment receipt built from JSON by Gson, with nested client, loan, installment, rate and
 * detail objects. The @SerializedName keys map snake_case JSON names such as monto_local and
 * payment_id onto camelCase properties, and every other property is read by its own name.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/**
 * Gson skips transient fields by default, so reciboNoDisponible is never read from or written to
 * JSON and can only be set from code.
 */
data class ReciboPagoResult(
    val numero: String?,
    val fecha: String?,
    val empresa: String? = null,
    val franquicia: String? = null,
    val cobrador: String? = null,
    val cliente: ReciboCliente? = null,
    val prestamo: ReciboPrestamo? = null,
    val cuota: ReciboCuota? = null,
    val moneda: String?,
    @SerializedName("monto_local") val montoLocal: Double?,
    @SerializedName("acreditado_usd") val acreditadoUsd: Double?,
    val tasa: ReciboTasa? = null,
    val detalle: List<ReciboDetalle>? = null,
    @SerializedName("cuotas_cubiertas") val cuotasCubiertas: Int? = null,
    val metodo: String?,
    val referencia: String?,
    val firma: String?,
    @SerializedName("payment_id") val paymentId: String?,

    @Transient
    val reciboNoDisponible: Boolean = false
)
