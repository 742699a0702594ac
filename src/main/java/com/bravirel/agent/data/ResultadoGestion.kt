/*
 * Holds a result decoded from JSON with Gson, where each @SerializedName maps a snake_case key
 * onto a field.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class can be built with no arguments, and
 * puedePedirCandadoDesde stays an unparsed string.
 */
data class ResultadoGestion(
    val success: Boolean = false,
    val mensaje: String? = null,
    @SerializedName("lock_request_id") val lockRequestId: String? = null,
    @SerializedName("dias_mora") val diasMora: Int = 0,
    @SerializedName("vencido_usd") val vencidoUsd: Double = 0.0,
    @SerializedName("reinicia_el_reloj") val reiniciaElReloj: Boolean = false,
    @SerializedName("puede_pedir_candado_desde") val puedePedirCandadoDesde: String? = null
)
