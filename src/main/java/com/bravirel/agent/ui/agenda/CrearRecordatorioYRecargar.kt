/*
 * Saves a reminder for the chosen time and text, then reloads the agenda. On success it closes the
 * form by setting nuevoRecordatorio to false, shows a confirmation notice and runs cargar with the
 * date and screen state. On failure only aviso changes, to the error's message, so the form stays
 * open for another try.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bravirel.agent.data.AgendaDia
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.Devolucion

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * La accion del formulario: guardar el recordatorio a la hora elegida y
 * recargar la agenda.
 */
internal suspend fun crearRecordatorioYRecargar(
    client: ApiClient,
    cuando: String,
    texto: String,
    nuevoRecordatorio: MutableState<Boolean>,
    aviso: MutableState<String?>,
    scope: CoroutineScope,
    fecha: LocalDate,
    esSupervisor: Boolean,
    cargando: MutableState<Boolean>,
    agenda: MutableState<AgendaDia?>,
    error: MutableState<String?>,
    agendaGuardadaMs: MutableState<Long>,
    agendaMs: MutableState<Long>,
    copia: CopiaSinConexion,
    miId: String?,
    gson: Gson,
    devoluciones: MutableState<List<Devolucion>>,
) {
    client.crearRecordatorio(cuando, texto, null)
        .onSuccess {
            nuevoRecordatorio.value = false
            // Unlike the cancel path, this notice is a fixed text, not a message taken from the
            // response.
            aviso.value = "Recordatorio guardado"
            cargar(
                scope, fecha, client, esSupervisor, cargando, agenda, error,
                agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,)
        }.onFailure { aviso.value = it.message }
}
