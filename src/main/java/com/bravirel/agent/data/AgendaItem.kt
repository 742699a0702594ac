package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Un item de la agenda. `tipo` indica de que clase de item se trata.
 */
data class AgendaItem(
    val tipo: String = "",
    val id: String = "",
    val hora: String? = null,
    val fecha: String? = null,
    val estado: String = "",
    @SerializedName("client_id") val clientId: String? = null,
    val cliente: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    @SerializedName("monto_usd") val montoUsd: Double? = null,
    @SerializedName("pagado_usd") val pagadoUsd: Double? = null,
    @SerializedName("restante_usd") val restanteUsd: Double? = null,
    val firmante: String? = null,
    val firmado: Boolean = false,
    val nota: String? = null,
    val texto: String? = null,
    val cobrador: String? = null,
    val creado: String? = null,
    @SerializedName("anulado_motivo") val anuladoMotivo: String? = null,
)
