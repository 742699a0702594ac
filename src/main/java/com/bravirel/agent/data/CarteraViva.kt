package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Cartera viva: clientes, créditos, capital prestado y saldo por cobrar. */
data class CarteraViva(
    val clientes: Int? = null,
    val creditos: Int? = null,
    @SerializedName("capital_prestado_usd") val capitalPrestadoUsd: Double? = null,
    @SerializedName("saldo_por_cobrar_usd") val saldoPorCobrarUsd: Double? = null
)
