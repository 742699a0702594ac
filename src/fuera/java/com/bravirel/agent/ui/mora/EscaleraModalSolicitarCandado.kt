/*
 * Requests a collection lock for a client, sending the note as the supervisor note. The outcome
 * goes into shared Compose state, and after success the escalera is reloaded through cargar.
 */
package com.bravirel.agent.ui.mora

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.EscaleraCliente

/** Request a collection lock with the current note. */
private suspend fun escaleraModalSolicitarCandado(
    apiClient: ApiClient,
    clientId: String,
    nota: MutableState<String>,
    aviso: MutableState<String>,
    enviando: MutableState<Boolean>,
    cargando: MutableState<Boolean>,
    escalera: MutableState<EscaleraCliente?>,
    error: MutableState<String?>,
) {
    // Unlike the mora notice, the note is passed as-is, even when blank, and no location is sent.
    apiClient.solicitarCandado(
        clientId = clientId,
        notaSupervisor = nota.value,
    )
        .onSuccess {
            aviso.value = it.mensaje
            nota.value = ""
            enviando.value = false
            // Recarga la escalera tras la solicitud
            cargar(apiClient, clientId, cargando, escalera, error)
        }
        .onFailure { error.value = it.message; enviando.value = false }
}
