/*
 * Handles one forced cut and passes its outcome to callbacks; the selected advisor is cleared in
 * both branches.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente

/**
 * Cierra la caja del asesor con un corte forzado por el supervisor
 * ([ApiClient.forzarCorte]) y recarga el panel si sale bien.
 */
internal suspend fun forzarCorte(
    apiClient: ApiClient,
    asesor: AsesorCortes,
    motivo: String,
    onAviso: (String) -> Unit,
    onForzarA: (AsesorCortes?) -> Unit,
    onCargando: (Boolean) -> Unit,
    onLista: (List<EntregaPendiente>) -> Unit,
    onError: (String?) -> Unit,
    onDiscrepancias: (List<Discrepancia>) -> Unit,
    onCortes: (List<AsesorCortes>) -> Unit,
) {
    // A null agentId is sent as an empty string, and the reason is trimmed, so " falta " goes out
    // as "falta".
    apiClient.forzarCorte(asesor.agentId.orEmpty(), motivo.trim())
        .onSuccess {
            // When nombre is null the notice falls back to "el asesor", giving "Caja de el asesor
            // cerrada por decisión tuya."
            onAviso("Caja de ${asesor.nombre ?: "el asesor"} cerrada por decisión tuya.")
            onForzarA(null)
            recargarEntregas(apiClient, onCargando, onLista, onError, onDiscrepancias, onCortes)
        }
        .onFailure {
            // On failure no notice is shown and nothing is reloaded; only the message, possibly
            // null, reaches onError.
            onError(it.message)
            onForzarA(null)
        }
}
