/*
 * Registers a mora notice through ApiClient and reports the result into Compose state shared with
 * the modal. Success stores the server message, clears the note and reloads the escalera with
 * cargar. Failure stores the error message.
 */
package com.bravirel.agent.ui.mora

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.EscaleraCliente

/** Register a mora notification; a blank note is sent as null. */
private suspend fun escaleraModalAvisoMora(
    apiClient: ApiClient,
    clientId: String,
    lat: Double?,
    lng: Double?,
    nota: MutableState<String>,
    aviso: MutableState<String>,
    enviando: MutableState<Boolean>,
    cargando: MutableState<Boolean>,
    escalera: MutableState<EscaleraCliente?>,
    error: MutableState<String?>,
) {
    apiClient.registrarAvisoMora(
        clientId = clientId,
        nota = nota.value.takeIf { it.isNotBlank() },
        lat = lat,
        lng = lng,
    )
        .onSuccess {
            aviso.value = it.mensaje
            nota.value = ""
            // enviando is cleared on both success and failure, so a notice can be sent again after
            // any reply.
            enviando.value = false
            // Recarga la escalera tras registrar el aviso
            cargar(apiClient, clientId, cargando, escalera, error)
        }
        .onFailure { error.value = it.message; enviando.value = false }
}
