/*
 * Describes the loan on a receipt, with amounts in USD and counts of installments.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a missing key leaves it null.
 */
data class ReciboPrestamo(
    val id: String? = null,
    @SerializedName("principal_usd") val principalUsd: Double? = null,
    @SerializedName("cuotas_total") val cuotasTotal: Int? = null,
    @SerializedName("cuotas_pagadas") val cuotasPagadas: Int? = null,
    @SerializedName("saldo_restante_usd") val saldoRestanteUsd: Double? = null
)
