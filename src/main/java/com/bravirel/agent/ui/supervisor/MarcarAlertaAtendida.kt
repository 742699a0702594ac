/*
 * Sends the mark-as-attended request for one alert id and writes a success or failure message into
 * avisoAccion. It reloads the team through recargar only on success, then clears the sending flag
 * and the pending confirmation whatever the outcome.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.FilaFalta
import com.bravirel.agent.data.MiEquipo

/** Marca la alerta como atendida, muestra el resultado y recarga el equipo. */
internal suspend fun equipoMarcarAtendida(
    client: ApiClient,
    id: String,
    avisoAccion: MutableState<String?>,
    cargando: MutableState<Boolean>,
    equipo: MutableState<MiEquipo?>,
    error: MutableState<String?>,
    leidoAMs: MutableState<Long?>,
    loQueFalta: MutableState<EstadoLoQueFalta>,
    enviandoAtendida: MutableState<Boolean>,
    confirmarAtendida: MutableState<FilaFalta?>,
) {
    client.marcarAlertaAtendida(id)
        .onSuccess {
            avisoAccion.value = "Listo: quedó marcada como atendida y ya no figura como pendiente."
            recargar(client, cargando, equipo, error, leidoAMs, loQueFalta)
        }
        .onFailure { avisoAccion.value = "No se pudo marcar como atendida: ${it.message ?: "intenta de nuevo"}." }
    // This runs after the result handlers, so enviandoAtendida stays true until any reload has
    // returned.
    enviandoAtendida.value = false
    confirmarAtendida.value = null
}
