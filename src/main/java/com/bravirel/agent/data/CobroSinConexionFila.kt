/*
 * Holds one row of JSON data mapped by Gson, where SerializedName ties each snake_case key to a
 * camelCase property and the other properties use their own names as keys.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null; requiereRevision and sinTerminar are nullable Booleans and can be true, false or
 * null.
 */
data class CobroSinConexionFila(
    val id: String? = null,
    val estado: String? = null,
    @SerializedName("requiere_revision") val requiereRevision: Boolean? = null,
    val motivo: String? = null,
    @SerializedName("motivo_revision") val motivoRevision: String? = null,
    @SerializedName("motivo_rechazo") val motivoRechazo: String? = null,
    @SerializedName("agent_id") val agentId: String? = null,
    val asesor: String? = null,
    val cliente: String? = null,
    val cuota: Int? = null,
    val monto: Double? = null,
    val moneda: String? = null,
    @SerializedName("monto_usd_estimado") val montoUsdEstimado: Double? = null,
    val forma: String? = null,
    val referencia: String? = null,
    @SerializedName("cobrado_at") val cobradoAt: String? = null,
    @SerializedName("recibido_at") val recibidoAt: String? = null,
    @SerializedName("rechazado_at") val rechazadoAt: String? = null,
    @SerializedName("por_justificar") val porJustificar: MarcaPorJustificar? = null,
    @SerializedName("sin_terminar") val sinTerminar: Boolean? = null,
)
