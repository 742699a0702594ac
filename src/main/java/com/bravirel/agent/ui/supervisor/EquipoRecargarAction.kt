/*
 * Wraps a reload as a suspend function value taking a coroutine scope, holding the API client and
 * five mutable UI states for recargar.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.MiEquipo
import kotlinx.coroutines.CoroutineScope

internal class EquipoRecargarAction(
    private val apiClient: ApiClient,
    private val cargando: MutableState<Boolean>,
    private val equipo: MutableState<MiEquipo?>,
    private val error: MutableState<String?>,
    private val leidoAMs: MutableState<Long?>,
    private val loQueFalta: MutableState<EstadoLoQueFalta>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The scope argument is ignored, and every call passes the same state holders fixed at
        // construction.
        recargar(apiClient, cargando, equipo, error, leidoAMs, loQueFalta)
    }
}
