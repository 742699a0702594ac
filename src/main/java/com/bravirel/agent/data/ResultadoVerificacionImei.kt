/*
 * Holds a verification response that Gson fills from JSON, with two snake_case keys mapped onto
 * camelCase properties.
 */
package com.bravirel.agent.data

/**
 * Every parameter has a default, so keys missing from the JSON keep false or null.
 */
data class ResultadoVerificacionImei(
    val success: Boolean = false,
    val mensaje: String? = null,
    val imei: String? = null,
    @com.google.gson.annotations.SerializedName("imei_secondary") val imeiSecondary: String? = null,
    val corregido: Boolean = false,
    val foto: String? = null,
    val captura: String? = null,
    @com.google.gson.annotations.SerializedName("con_ubicacion") val conUbicacion: Boolean = false,
)
