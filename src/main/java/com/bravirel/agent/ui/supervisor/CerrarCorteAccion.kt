package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.CierreCorteLogica
import com.bravirel.agent.data.CortePorCerrar
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente

/**
 * Cierra un corte en el backend y muestra el aviso del cierre. El estado de la
 * pantalla y el ApiClient viajan como parámetros.
 */
suspend fun cerrarCorteAccion(
    apiClient: ApiClient, cerrar: CortePorCerrar, recibido: Double?, nota: String,
    /** Asesor cuyo nombre aparece en el aviso. */
    cortes: AsesorCortes,
    avisoCorte: MutableState<String?>, cerrarEn: MutableState<Pair<AsesorCortes, CortePorCerrar>?>,
    cargando: MutableState<Boolean>, lista: MutableState<List<EntregaPendiente>>,
    error: MutableState<String?>, discrepancias: MutableState<List<Discrepancia>>,
    cortesState: MutableState<List<AsesorCortes>>,
) {
    // Con éxito se avisa y se recarga; con error se muestra el mensaje sin recargar.
    apiClient.cerrarCorte(cerrar.corteId ?: "", recibido, nota)
        .onSuccess { corte ->
            avisoCorte.value = CierreCorteLogica.avisoCierre(cortes.nombre, cerrar.tipo, corte)
            // Clearing cerrarEn closes the dialog before the reload starts, not after it finishes.
            cerrarEn.value = null
            // The reload writes to cortesState, the full list, not to the single cortes asesor
            // named in the notice.
            recargarEntregas(apiClient, cargando, lista, error, discrepancias, cortesState)
        }
        .onFailure { e ->
            error.value = e.message
            // A failure also closes the dialog; only error carries the message.
            cerrarEn.value = null
        }
}
