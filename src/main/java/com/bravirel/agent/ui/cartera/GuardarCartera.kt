package com.bravirel.agent.ui.cartera

import com.google.gson.Gson
import com.bravirel.agent.data.CarteraAsesor
import com.bravirel.agent.data.CopiaSinConexion
import kotlinx.coroutines.CoroutineScope

/** Guarda la cartera del asesor, en JSON, en la copia sin conexión. */
private class GuardarCartera(
    private val copia: CopiaSinConexion,
    private val miId: String,
    private val gson: Gson,
    private val asesor: CarteraAsesor,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Saves under miId and the key "mi_cartera", the same pair LeerCartera reads, so both must
     * stay in step.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        copia.guardar(miId, "mi_cartera", gson.toJson(asesor))
}
