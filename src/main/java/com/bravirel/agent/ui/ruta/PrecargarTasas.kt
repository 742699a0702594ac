package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.MonedasDeCobro
import com.bravirel.agent.data.PrecargaTasas
import com.bravirel.agent.data.RutaDelDia

/** Precarga las tasas de cobro para cada moneda posible y cada cuota de la ruta. */
suspend fun precargarTasas(monedaLocal: String, dia: RutaDelDia, colaCobros: ColaCobros, apiClient: ApiClient) =
    PrecargaTasas.precargar(
        MonedasDeCobro.opciones(monedaLocal),
        dia.ruta.mapNotNull { it.installmentId },
        colaCobros,
        { moneda, cuotaId -> obtenerTasaCobro(apiClient, moneda, cuotaId) },
    )
