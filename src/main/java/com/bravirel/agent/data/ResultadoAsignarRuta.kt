package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Respuesta de la asignación de la ruta del día: cuántos contratos se asignaron, cuántos ya estaban
// y el total del día.
data class ResultadoAsignarRuta(
    val ok: Boolean? = null,
    val fecha: String? = null,
    val asignadas: Int? = null,
    @SerializedName("ya_estaban") val yaEstaban: Int? = null,
    @SerializedName("total_del_dia") val totalDelDia: Int? = null
)
