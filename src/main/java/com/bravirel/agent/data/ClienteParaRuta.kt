/*
 * Describes one client entry for a route, read from JSON by Gson.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so an absent key stays null rather than zero.
 */
data class ClienteParaRuta(
    @SerializedName("client_id") val clientId: String? = null,
    val nombre: String? = null,
    val direccion: String? = null,
    @SerializedName("loan_id") val loanId: String? = null,
    val cuota: Int? = null,
    val vence: String? = null,
    @SerializedName("dias_vencido") val diasVencido: Int? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    val asignado: Boolean? = null
)
