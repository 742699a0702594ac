/*
 * Sends the cash the supervisor counted, plus notes, for one pending delivery, and reports every
 * outcome to the screen only through the callbacks it receives.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.ResultadoEntrega

/**
 * Confirma una entrega con el efectivo que el supervisor contó.
 */
internal suspend fun confirmarEntrega(
    apiClient: ApiClient,
    pendiente: EntregaPendiente,
    recibido: Double,
    notas: String,
    onResultado: (ResultadoEntrega?) -> Unit,
    onAbierta: (EntregaPendiente?) -> Unit,
    onFirmando: (Boolean) -> Unit,
    onCargando: (Boolean) -> Unit,
    onLista: (List<EntregaPendiente>) -> Unit,
    onError: (String?) -> Unit,
    onDiscrepancias: (List<Discrepancia>) -> Unit,
    onCortes: (List<AsesorCortes>) -> Unit,
) {
    apiClient.confirmarEntrega(pendiente.deliveryId, recibido, notas)
        .onSuccess {
            // On success it publishes the result, then sets the open delivery to null and the
            // signing flag to false.
            onResultado(it)
            onAbierta(null)
            onFirmando(false)
            // recargarEntregas runs only here, so a failed confirmation leaves the lists
            // untouched.
            recargarEntregas(apiClient, onCargando, onLista, onError, onDiscrepancias, onCortes)
        }
        .onFailure {
            // Se cierra el diálogo igual y se muestra el error.
            onError(it.message)
            // it.message may be null, which onError accepts.
            onAbierta(null)
            onFirmando(false)
        }
}
