package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Nivel del agente y los datos que lo explican. */
data class MiNivel(
    val nivel: String? = null,
    @SerializedName("nivel_calculado") val nivelCalculado: String? = null,
    @SerializedName("sube_en_proximo_cierre") val subeEnProximoCierre: Boolean = false,
    val puntaje: Double? = null,
    @SerializedName("puntaje_al_cierre") val puntajeAlCierre: Double? = null,
    @SerializedName("antiguedad_dias") val antiguedadDias: Int = 0,
    @SerializedName("ventana_dias") val ventanaDias: Int = 30,
    val componentes: List<NivelComponente> = emptyList(),
    val siguiente: NivelSiguiente? = null,
    val consejo: String? = null,
    val beneficios: NivelBeneficios? = null,
    val ranking: NivelRanking? = null,
)
