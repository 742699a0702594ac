/*
 * Holds a nullable ok flag and state, plus the id read from asignacion_id.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class ResultadoAnularRuta(
    val ok: Boolean? = null,
    @SerializedName("asignacion_id") val asignacionId: String? = null,
    val estado: String? = null
)
