package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Datos de caja del asesor; cada campo puede faltar. */
data class CajaDelAsesor(
    @SerializedName("lleva_encima_usd") val llevaEncimaUsd: Double? = null,
    @SerializedName("tope_caja_usd") val topeCajaUsd: Double? = null,
    @SerializedName("entrega_por_firmar_usd") val entregaPorFirmarUsd: Double? = null,
    @SerializedName("entregas_por_firmar") val entregasPorFirmar: Int? = null
)
