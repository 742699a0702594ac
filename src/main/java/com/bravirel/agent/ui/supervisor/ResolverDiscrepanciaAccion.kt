package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente

/**
 * Resuelve una discrepancia en el backend. El estado de la pantalla
 * ([MutableState]) y el ApiClient viajan como parámetros. Con éxito muestra el
 * aviso, cierra el diálogo y recarga; con error muestra el mensaje y cierra el
 * diálogo.
 */
suspend fun resolverDiscrepanciaAccion(
    apiClient: ApiClient, d: Discrepancia,
    tipo: MutableState<String?>, texto: MutableState<String>,
    avisoDisc: MutableState<String?>, resolverEn: MutableState<Discrepancia?>,
    cargando: MutableState<Boolean>, lista: MutableState<List<EntregaPendiente>>,
    error: MutableState<String?>, discrepancias: MutableState<List<Discrepancia>>,
    cortes: MutableState<List<AsesorCortes>>,
) {
    // The note is trimmed before it is sent; a null tipo is sent as an empty string.
    apiClient.resolverDiscrepancia(d.id, tipo.value ?: "", texto.value.trim())
        .onSuccess {
            avisoDisc.value = it.mensaje
            resolverEn.value = null
            // The reload runs only on success; after a failure the current lists stay as they
            // were.
            recargarEntregas(apiClient, cargando, lista, error, discrepancias, cortes)
        }
        .onFailure {
            error.value = it.message
            // A failure also closes the dialog, so retrying means opening it again.
            resolverEn.value = null
        }
}
