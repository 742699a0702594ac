/*
 * Holds one asset assignment read from JSON through Gson: what the asset is, plus the delivery and
 * return records with their dates, people, condition, odometer readings and notes. Annotated
 * properties map snake_case keys to camelCase names, and the rest match by their own name.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property except vigente is nullable, so null values stay empty. kmEntrega and kmDevolucion
 * are Double, which lets fractional odometer readings parse.
 */
data class ActivoMio(
    @SerializedName("assignment_id") val assignmentId: String? = null,
    val tipo: String? = null,
    val identificador: String? = null,
    val marca: String? = null,
    val modelo: String? = null,
    val color: String? = null,
    @SerializedName("entregado_at") val entregadoAt: String? = null,
    @SerializedName("entregado_por") val entregadoPor: String? = null,
    @SerializedName("estado_entrega") val estadoEntrega: String? = null,
    @SerializedName("km_entrega") val kmEntrega: Double? = null,
    @SerializedName("recibido_conforme_at") val recibidoConformeAt: String? = null,
    val vigente: Boolean = false,
    @SerializedName("motivo_cierre") val motivoCierre: String? = null,
    @SerializedName("devuelto_at") val devueltoAt: String? = null,
    @SerializedName("de_zion") val deZion: Boolean? = null,
    @SerializedName("notas_entrega") val notasEntrega: String? = null,
    @SerializedName("recibido_por") val recibidoPor: String? = null,
    @SerializedName("estado_devolucion") val estadoDevolucion: String? = null,
    @SerializedName("km_devolucion") val kmDevolucion: Double? = null,
    @SerializedName("notas_devolucion") val notasDevolucion: String? = null,
)
