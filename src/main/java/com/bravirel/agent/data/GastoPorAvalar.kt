package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Gasto que necesita aval.
 */
data class GastoPorAvalar(
    val id: String = "",
    val franquicia: String? = null,
    val solicitante: String? = null,
    @SerializedName("solicitante_rol") val solicitanteRol: String? = null,
    val categoria: String? = null,
    val tipo: String? = null,
    val descripcion: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    @SerializedName("moneda_origen") val monedaOrigen: String? = null,
    @SerializedName("monto_origen") val montoOrigen: Double? = null,
    val comentarios: String? = null,
    @SerializedName("tiene_foto") val tieneFoto: Boolean = false,
    @SerializedName("dentro_de_regla") val dentroDeRegla: Boolean = true,
    @SerializedName("alerta_regla") val alertaRegla: String? = null,
    val desde: String? = null,
)
