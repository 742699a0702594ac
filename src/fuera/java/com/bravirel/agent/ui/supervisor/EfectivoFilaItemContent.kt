/*
 * Draws the collection row at a lazy-list index through FilaCobro, with its second argument set to
 * false.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bravirel.agent.data.CobroSinConexionFila

private class EfectivoFilaItemContent(
    private val items: List<CobroSinConexionFila>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val fila = items[index]
        FilaCobro(fila, false)
    }
}
