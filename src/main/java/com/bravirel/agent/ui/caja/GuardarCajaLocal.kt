package com.bravirel.agent.ui.caja

import com.google.gson.Gson
import com.bravirel.agent.data.CashBalance
import com.bravirel.agent.data.CopiaSinConexion

/**
 * Guarda el balance de caja en la caché local.
 */
suspend fun guardarCajaLocal(
    copia: CopiaSinConexion,
    miId: String,
    gson: Gson,
    balance: CashBalance
): Boolean =
    copia.guardar(miId, "caja", gson.toJson(balance))
