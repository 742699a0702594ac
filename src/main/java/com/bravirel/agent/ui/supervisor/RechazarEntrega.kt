/*
 * Rejects one pending delivery with a reason and reports through callbacks; unlike confirmation,
 * it has no signing flag to reset.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.ResultadoEntrega

/**
 * Rechaza la entrega con el motivo indicado.
 */
internal suspend fun rechazarEntrega(
    apiClient: ApiClient,
    pendiente: EntregaPendiente,
    motivo: String,
    onResultado: (ResultadoEntrega?) -> Unit,
    onAbierta: (EntregaPendiente?) -> Unit,
    onCargando: (Boolean) -> Unit,
    onLista: (List<EntregaPendiente>) -> Unit,
    onError: (String?) -> Unit,
    onDiscrepancias: (List<Discrepancia>) -> Unit,
    onCortes: (List<AsesorCortes>) -> Unit,
) {
    // The reason goes to the API untrimmed, unlike the forced-cut reason.
    apiClient.rechazarEntrega(pendiente.deliveryId, motivo)
        .onSuccess {
            onResultado(it)
            onAbierta(null)
            // Lists are refreshed only after a successful rejection, once the result is published
            // and the open delivery cleared.
            recargarEntregas(apiClient, onCargando, onLista, onError, onDiscrepancias, onCortes)
        }
        .onFailure {
            // The open delivery is cleared even on failure, leaving only the error.
            onError(it.message)
            onAbierta(null)
        }
}
