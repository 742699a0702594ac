/*
 * Serializes the cartera to JSON with a new Gson and saves it in copia under the user id and key
 * mi_cartera.
 */
package com.bravirel.agent.ui.ruta

import com.google.gson.Gson
import com.bravirel.agent.data.CarteraAsesor
import com.bravirel.agent.data.CopiaSinConexion

internal suspend fun guardarMiCartera(copia: CopiaSinConexion, idUsuario: String, cartera: CarteraAsesor) {
    copia.guardar(idUsuario, "mi_cartera", Gson().toJson(cartera))
}
