/*
 * Confirms receipt of an asset through the API client and stores either the server's message or
 * the error text as the notice.
 */
package com.bravirel.agent.ui.nivel

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ActivoMio
import com.bravirel.agent.data.ApiClient

internal suspend fun confirmarActivo(
    client: ApiClient,
    id: String,
    avisoActivo: MutableState<String?>,
    activos: MutableState<List<ActivoMio>>,
) {
    val recepcion = client.confirmarRecepcionActivo(id)
    val e = recepcion.exceptionOrNull()
    if (e != null) {
        avisoActivo.value = e.message
        return
    }
    avisoActivo.value = recepcion.getOrThrow().mensaje
    // A failed reload is ignored, so the previous list and the success notice stay in place.
    client.fetchMisActivos().onSuccess { activos.value = it }
}
