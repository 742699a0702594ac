/*
 * Carries one Gson-decoded record with paired declarado and recibido USD amounts plus resolution
 * fields, each nullable so partial JSON still decodes.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class SobranteCorte(
    @SerializedName("declarado_usd") val declaradoUsd: Double? = null,
    @SerializedName("recibido_usd") val recibidoUsd: Double? = null,
    @SerializedName("recibido_at") val recibidoAt: String? = null,
    @SerializedName("recibido_por") val recibidoPor: String? = null,
    val estado: String? = null,
    @SerializedName("resolucion_tipo") val resolucionTipo: String? = null,
    val resolucion: String? = null,
    @SerializedName("resuelto_por") val resueltoPor: String? = null,
    @SerializedName("resuelto_por_rol") val resueltoPorRol: String? = null,
    @SerializedName("resuelto_at") val resueltoAt: String? = null
)
