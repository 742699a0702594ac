/*
 * Renders one row of a lazy list of Devolucion entries. It takes items[index], remembers a
 * DevolucionRecibir built from that entry and recibirA, and passes both to TarjetaDevolucion.
 * Argument bits the caller left unknown are filled in by asking the composer, and the body is
 * skipped only when the masked bits equal 146 while the composer is skipping.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bravirel.agent.data.Devolucion

class ItemsDevolucionContent(
    private val items: List<Devolucion>,
    private val recibirA: MutableState<Devolucion?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        if (dirty and 14 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        if (dirty and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        if (dirty and 731 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val devolucion = items[index]
            composer.startReplaceableGroup(441620113)
            sourceInformation(composer, "C*143@7405L16,143@7372L50:AgendaScreen.kt#umqj4m")
            composer.startReplaceableGroup(-1633490746)
            sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
            // The callback is rebuilt only when the entry itself changes; recibirA stays the
            // holder captured at first build.
            val invalid = composer.changed(devolucion)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = DevolucionRecibir(devolucion, recibirA)
                composer.updateRememberedValue(remembered)
            }
            // The cast relies on this group's slot holding the value stored just above.
            val onRecibir = remembered as Function0<Unit>
            composer.endReplaceableGroup()
            TarjetaDevolucion(devolucion, onRecibir, composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping reuses the row's previous content unchanged.
        composer.skipToGroupEnd()
    }
}
