/*
 * Holds one route-assignment row as Gson decodes it. SerializedName binds the snake_case keys, and
 * because every property has a null default, Kotlin also generates a no-argument constructor, so
 * keys missing from the JSON stay null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class AsignacionRuta(
    @SerializedName("asignacion_id") val asignacionId: String? = null,
    @SerializedName("cliente_id") val clienteId: String? = null,
    val cliente: String? = null,
    val orden: Int? = null,
    val nota: String? = null,
    val estado: String? = null,
    @SerializedName("asignada_por") val asignadaPor: String? = null,
    @SerializedName("asignado_nombre") val asignadoNombre: String? = null,
    @SerializedName("creado_at") val creadoAt: String? = null,
    @SerializedName("anulado_at") val anuladoAt: String? = null,
    @SerializedName("anulado_motivo") val anuladoMotivo: String? = null,
    @SerializedName("anulado_nombre") val anuladoNombre: String? = null,
    @SerializedName("en_su_cartera") val enSuCartera: Boolean? = null
)
