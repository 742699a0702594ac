/*
 * Saves the route: it sends the agent id, the date, the current selection and the note after
 * MiEquipoLogica.notaParaEnviar, then passes a success to onGuardado or writes a failure to the
 * error state.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.data.ResultadoAsignarRuta
import com.bravirel.agent.data.asignarRuta

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the selected stops and note as the route for the agent on [fecha].
 */
private class ArmarRutaDialogEnviar(
    private val apiClient: com.bravirel.agent.data.ApiClient,
    private val agentId: String,
    private val fecha: String,
    private val seleccionState: androidx.compose.runtime.MutableState<List<String>>,
    private val notaState: androidx.compose.runtime.MutableState<String>,
    private val onGuardado: (ResultadoAsignarRuta) -> Unit,
    private val errorEnvioState: androidx.compose.runtime.MutableState<String?>,
    private val recargaState: androidx.compose.runtime.MutableIntState,
    private val enviandoState: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiClient.asignarRuta(
            agentId,
            fecha,
            seleccionState.value,
            MiEquipoLogica.notaParaEnviar(notaState.value),
        )
            .onSuccess { onGuardado(it) }
            .onFailure {
                // A failure without a message gets a fixed text, and the counter increment lets
                // anything keyed on recargaState react to the failed attempt.
                errorEnvioState.value = it.message ?: "No se pudo guardar la ruta"
                recargaState.intValue = recargaState.intValue + 1
            }
        // This runs after either outcome, so the sending flag is reset and controls such as the
        // day chips can be clicked again.
        enviandoState.value = false
    }
}
