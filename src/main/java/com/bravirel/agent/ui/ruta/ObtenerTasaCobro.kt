package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.TasaCobroResult

/** Consulta la tasa de cobro de una moneda para una cuota a través de ApiClient. */
suspend fun obtenerTasaCobro(apiClient: ApiClient, moneda: String, cuotaId: String): Result<TasaCobroResult> =
    apiClient.getTasaCobro(moneda, cuotaId)
