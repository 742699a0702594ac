package com.bravirel.agent.ui.caja

import com.google.gson.Gson
import com.bravirel.agent.data.CobrosDelDia
import com.bravirel.agent.data.CopiaSinConexion

/**
 * Guarda los cobros del día en la caché local.
 */
suspend fun guardarCobrosHoy(copia: CopiaSinConexion, miId: String, gson: Gson, dia: CobrosDelDia) {
    // Uses key "cobros_hoy", apart from the "caja" entry for miId.
    copia.guardar(miId, "cobros_hoy", gson.toJson(dia))
}
