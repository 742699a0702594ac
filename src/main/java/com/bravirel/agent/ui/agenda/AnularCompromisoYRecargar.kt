/*
 * Cancels an agenda commitment with a reason, then reloads the agenda. The suspending call runs
 * first. On success it clears the confirmation state that AnularAgendaItemAction set, shows the
 * server's message, and only then runs cargar. On failure only aviso changes, to the error's
 * message.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bravirel.agent.data.AgendaDia
import com.bravirel.agent.data.AgendaItem
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.Devolucion

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * La accion de la confirmacion: anular el compromiso con el motivo indicado
 * y recargar.
 */
internal suspend fun anularCompromisoYRecargar(
    client: ApiClient,
    c: AgendaItem, motivo: String,
    anularA: MutableState<AgendaItem?>, aviso: MutableState<String?>,
    scope: CoroutineScope,
    fecha: LocalDate, esSupervisor: Boolean,
    cargando: MutableState<Boolean>, agenda: MutableState<AgendaDia?>,
    error: MutableState<String?>, agendaGuardadaMs: MutableState<Long>,
    agendaMs: MutableState<Long>, copia: CopiaSinConexion,
    miId: String?, gson: Gson, devoluciones: MutableState<List<Devolucion>>,
) {
    client.anularCompromiso(c.id, motivo)
        .onSuccess { res ->
            anularA.value = null; aviso.value = res.mensaje
            // Most parameters exist only to be passed to cargar unchanged, with the same date and
            // screen state holders.
            cargar(
                scope, fecha, client, esSupervisor, cargando, agenda, error,
                agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,)
        }.onFailure { aviso.value = it.message }
}
