package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Respuesta del servidor con los temas del aviso y sus tiempos.
 */
data class AvisoTemas(
    val ok: Boolean = false,
    val temas: List<String>? = null,
    val evento: String? = null,
    @SerializedName("evento_prueba") val eventoPrueba: String? = null,
    /** Respaldo en segundos; la app lo acota a 60..600 s. */
    @SerializedName("respaldo_segundos") val respaldoSegundos: Int? = null,
    /** Cada cuánto re-preguntar, en segundos. */
    @SerializedName("refrescar_segundos") val refrescarSegundos: Int? = null,
    val motivo: String? = null
)
