/*
 * Builds a click handler that, when run, opens the given pending delivery and clears any earlier
 * result.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.ResultadoEntrega

fun AbrirEntrega(
    pendiente: EntregaPendiente,
    abierta: MutableState<EntregaPendiente?>,
    resultado: MutableState<ResultadoEntrega?>,
): () -> Unit = {
    abierta.value = pendiente
    resultado.value = null
}
