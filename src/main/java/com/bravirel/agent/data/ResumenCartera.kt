package com.bravirel.agent.data

/** Resumen de la cartera de clientes. */
data class ResumenCartera(
    val clientes: Int = 0,
    @com.google.gson.annotations.SerializedName("con_credito_vivo") val conCreditoVivo: Int = 0,
    @com.google.gson.annotations.SerializedName("en_mora") val enMora: Int = 0,
    val rojos: Int? = null,
    @com.google.gson.annotations.SerializedName("saldo_usd") val saldoUsd: Double = 0.0,
    @com.google.gson.annotations.SerializedName("vencido_usd") val vencidoUsd: Double? = null,
)
