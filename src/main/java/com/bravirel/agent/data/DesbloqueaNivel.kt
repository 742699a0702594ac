package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Topes / beneficios del nivel del cobrador. */
data class DesbloqueaNivel(
    @SerializedName("tope_caja_usd") val topeCajaUsd: Double? = null,
    @SerializedName("tope_desembolso_usd") val topeDesembolsoUsd: Double? = null,
    @SerializedName("topes_activos") val topesActivos: Boolean = false,
    @SerializedName("comision_extra_puntos") val comisionExtraPuntos: Double? = null,
    @SerializedName("comision_pendiente") val comisionPendiente: Boolean = false
)
