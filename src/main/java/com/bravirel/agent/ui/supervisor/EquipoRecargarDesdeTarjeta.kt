/*
 * A suspending wrapper that forwards the client and the five states unchanged to recargar. It adds
 * no behaviour of its own, so it has to be called from a coroutine.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.MiEquipo

/** Recarga los datos del equipo. */
internal suspend fun equipoRecargarDesdeTarjeta(
    client: ApiClient,
    cargando: MutableState<Boolean>,
    equipo: MutableState<MiEquipo?>,
    error: MutableState<String?>,
    leidoAMs: MutableState<Long?>,
    loQueFalta: MutableState<EstadoLoQueFalta>,
) {
    recargar(client, cargando, equipo, error, leidoAMs, loQueFalta)
}
