package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Beneficios de un nivel: límites de caja y desembolso, actuales y del siguiente nivel. */
data class NivelBeneficios(
    @SerializedName("limites_activos") val limitesActivos: Boolean = false,
    @SerializedName("caja_actual_usd") val cajaActualUsd: Double? = null,
    @SerializedName("desembolso_actual_usd") val desembolsoActualUsd: Double? = null,
    @SerializedName("caja_siguiente_usd") val cajaSiguienteUsd: Double? = null,
    @SerializedName("desembolso_siguiente_usd") val desembolsoSiguienteUsd: Double? = null,
)
