/*
 * Renders the expense card for one index of a lazy list. It passes the card the shared time value
 * and click handlers that write into the screen's shared error and pending-action states.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ContenidoDeItemGasto(
    private val items: kotlin.collections.List<com.bravirel.agent.data.GastoPorAvalar>,
    private val ahora: kotlin.Long,
    private val errorAccion: MutableState<kotlin.String?>,
    private val pendiente: MutableState<AccionPendiente?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: kotlin.Int
    ) {
        val avalar = items[index]
        // Keyed on the item, so both handlers are rebuilt only when the item at this index
        // changes, and a new item never keeps handlers bound to the old one.
        val alAvalar = remember(avalar) { AvalarGastoClic(avalar, errorAccion, pendiente) }
        val alRechazar = remember(avalar) { RechazarGastoClic(avalar, errorAccion, pendiente) }
        TarjetaGasto(
            gasto = avalar, ahora = ahora,
            alAvalar = alAvalar,
            alRechazar = alRechazar
        )
    }
}
