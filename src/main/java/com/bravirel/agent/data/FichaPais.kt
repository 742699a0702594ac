package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * La ficha de un país tal como la devuelve el backend.
 */
data class FichaPais(
    val codigo: String = "",
    val nombre: String? = null,
    val moneda: String? = null,
    @SerializedName("prefijo_telefono") val prefijoTelefono: String? = null,
    @SerializedName("zona_horaria") val zonaHoraria: String? = null,
    val habilitado: Boolean? = null,
    @SerializedName("formas_pago") val formasPago: List<FormaDePago>? = null,
)
