/*
 * Holds one device record read through Gson, where each SerializedName maps a snake_case JSON key
 * onto its property and unannotated properties match their own names.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId is required; text fields default to null and the two flags to false, while
 * digitoDeControlOk is nullable, so it can be null as well as true or false.
 */
data class EquipoSinVerificar(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("client_id") val clientId: String? = null,
    val cliente: String? = null,
    val telefono: String? = null,
    val equipo: String? = null,
    @SerializedName("imei_registrado") val imeiRegistrado: String? = null,
    @SerializedName("imei_secondary") val imeiSecondary: String? = null,
    @SerializedName("falta_ranura_2") val faltaRanura2: Boolean = false,
    @SerializedName("imei_origen") val imeiOrigen: String? = null,
    @SerializedName("lo_invento_el_servidor") val loInventoElServidor: Boolean = false,
    @SerializedName("digito_de_control_ok") val digitoDeControlOk: Boolean? = null,
    val enrolado: String? = null
)
