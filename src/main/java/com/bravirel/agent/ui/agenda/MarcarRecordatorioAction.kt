/*
 * Marks a reminder as done or undone, then reloads the agenda. Each invocation launches a
 * coroutine in the given scope, so the caller returns at once. Inside that coroutine the mark call
 * finishes before cargar runs. cargar receives the state holders captured when the action was
 * built.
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
import kotlinx.coroutines.launch

/** Marcar un recordatorio hecho/deshecho y recargar. */
internal class MarcarRecordatorioAction(
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val item: AgendaItem,
    private val fecha: LocalDate,
    private val esSupervisor: Boolean,
    private val cargando: MutableState<Boolean>,
    private val agenda: MutableState<AgendaDia?>,
    private val error: MutableState<String?>,
    private val agendaGuardadaMs: MutableState<Long>,
    private val agendaMs: MutableState<Long>,
    private val copia: CopiaSinConexion,
    private val miId: String?,
    private val gson: Gson,
    private val devoluciones: MutableState<List<Devolucion>>,
) : (Boolean) -> Unit {
    override fun invoke(hecho: Boolean) {
        // Launching keeps invoke non-suspending, so the class fits the plain (Boolean) -> Unit
        // function type.
        scope.launch {
            // El resultado se ignora: se recarga la agenda en cualquier caso.
            client.marcarRecordatorio(item.id, hecho)
            // Runs whether or not the mark succeeded, and no failure notice is set here.
            cargar(
                scope, fecha, client, esSupervisor, cargando, agenda, error,
                agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,
            )
        }

    }
}
