/*
 * Response holding an ok flag and two nullable lists of CobroSinConexionFila, read from
 * por_justificar and por_revisar.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class EfectivoPorJustificarEquipo(
    val ok: Boolean? = null,
    @SerializedName("por_justificar") val porJustificar: List<CobroSinConexionFila>? = null,
    @SerializedName("por_revisar") val porRevisar: List<CobroSinConexionFila>? = null,
)
