/*
 * Renders one row of a lazy list of agenda entries. It takes items[index] and shows either a
 * TarjetaCompromiso or a TarjetaRecordatorio, depending on the entry's tipo. The callbacks each
 * card needs are stored in the composer's remembered slots, so they are reused across
 * recompositions until their own inputs change. The recordatorio path hands the shared
 * MutableState holders (cargando, agenda, error, both timestamps and devoluciones) to
 * RecordatorioAccion. Those holders are therefore state shared with the code that built this
 * object.
 */
package com.bravirel.agent.ui.agenda

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.google.gson.Gson
import com.bravirel.agent.data.AgendaDia
import com.bravirel.agent.data.AgendaItem
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.Devolucion

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * An instance is a function of scope, index, composer and changed bits; every other input is fixed
 * at construction.
 */
class ItemsAgendaContent(
    private val items: List<AgendaItem>,
    private val esSupervisor: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val apiClient: ApiClient,
    private val fecha: LocalDate,
    private val copia: CopiaSinConexion,
    private val gson: Gson,
    private val anularA: MutableState<AgendaItem?>,
    private val cargando: MutableState<Boolean>,
    private val agenda: MutableState<AgendaDia?>,
    private val error: MutableState<String?>,
    private val agendaGuardadaMs: MutableState<Long?>,
    private val agendaMs: MutableState<Long?>,
    private val miId: String,
    private val devoluciones: MutableState<List<Devolucion>>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // The bits under mask 14 describe itemScope; when the caller left them at zero, the
        // composer is asked and either 4 (changed) or 2 (same) is recorded.
        if (dirty and 14 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) {
                4
            } else {
                2
            }
        }
        // Same check for index under mask 112, recording 32 or 16.
        if (dirty and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // The body is skipped only when the masked bits equal 146 and the composer is skipping.
        // For example, with changed 0 and neither argument changed, dirty becomes 2 or 16 = 18,
        // and 18 and 731 is 18, not 146, so the row is composed.
        if ((dirty and 731) != 146 || !composer.skipping) {
            // Tracing starts only when a trace is running and is closed by the matching check
            // after the groups end.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            composer.startReplaceableGroup(-827032673)
            sourceInformation(composer, "C:AgendaScreen.kt#umqj4m")
            // Only the exact tipo "compromiso" takes this branch; every other value goes to
            // TarjetaRecordatorio.
            if (item.tipo == "compromiso") {
                composer.startReplaceableGroup(1497342804)
                sourceInformation(composer, "202@10946L58,203@11041L16,200@10850L229")
                val supervisor = esSupervisor
                composer.startReplaceableGroup(5004770)
                sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
                // The stored CompromisoContexto is rebuilt only when context is a different
                // instance or nothing is stored yet.
                val contextoCambiado = composer.changedInstance(context)
                var accionRecordada = composer.rememberedValue()
                if (contextoCambiado || accionRecordada === Composer.Empty) {
                    accionRecordada = CompromisoContexto(context)
                    composer.updateRememberedValue(accionRecordada)
                }
                val onAccion = accionRecordada as Function1<Any?, Unit>
                composer.endReplaceableGroup()
                composer.startReplaceableGroup(-1633490746)
                sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
                // Keyed on item alone; anularA is whatever holder was captured when the value was
                // first built.
                val itemCambiado = composer.changed(item)
                var anularRecordado = composer.rememberedValue()
                if (itemCambiado || anularRecordado === Composer.Empty
                ) {
                    anularRecordado = CompromisoAnular(item, anularA)
                    composer.updateRememberedValue(anularRecordado)
                }
                val onAnular = anularRecordado as Function0<Unit>
                composer.endReplaceableGroup()
                TarjetaCompromiso(item, supervisor, onAccion, onAnular, composer, 0)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(1497350364)
                sourceInformation(composer, "206@11198L134,204@11085L269")
                // TarjetaRecordatorio receives the negation of esSupervisor.
                val noEsSupervisor = !esSupervisor
                composer.startReplaceableGroup(-1224400529)
                sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
                // Seven inputs decide a rebuild. The state holders and miId are not checked, so a
                // change to only those keeps the earlier RecordatorioAccion and its references.
                val invalid = (
                    ((((composer.changedInstance(scope) or composer.changedInstance(apiClient)) or composer.changed(item)) or composer.changedInstance(fecha)) or composer.changedInstance(copia)) or composer.changedInstance(gson)) or composer.changed(esSupervisor)
                var recordatorioRecordado = composer.rememberedValue()
                if (invalid || recordatorioRecordado === Composer.Empty) {
                    recordatorioRecordado = RecordatorioAccion(
                        scope, apiClient, item, fecha, esSupervisor, cargando,
                        agenda, error, agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones
                    )
                    composer.updateRememberedValue(recordatorioRecordado)
                }
                val onRecordatorio = recordatorioRecordado as Function1<Any?, Unit>
                composer.endReplaceableGroup()
                TarjetaRecordatorio(item, noEsSupervisor, onRecordatorio, composer, 0)
                composer.endReplaceableGroup()
            }
            // Closes the outer group opened before the tipo branch, so both branches leave the
            // group structure balanced.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // While skipping, the composer jumps past this row's stored content and keeps what it
        // showed last time.
        composer.skipToGroupEnd()
    }
}
