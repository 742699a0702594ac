/*
 * Lazy-list item for one day chip: it reads the day at the index, decides whether that day is
 * selected, and builds a Surface whose click handling, colours and label all follow that choice.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan

private class ArmarRutaDiasItemContent(
    private val items: List<Any?>,
    private val diaHoy: String,
    private val fechaState: androidx.compose.runtime.MutableState<String?>,
    private val enviandoState: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String, or this cast throws.
        val s = items[index] as String
        // With no date chosen yet, today counts as selected: if fechaState is null and s equals
        // diaHoy, that chip is highlighted.
        val seleccionado = s == (fechaState.value ?: diaHoy)
        // Clicks are off while enviandoState is true, and remember(s) keeps one click handler per
        // day across recompositions.
        Surface(
            modifier = Modifier.clickable(
                enabled = !enviandoState.value,
                onClick = remember(s) { ArmarRutaDialogDiaClick(s, fechaState) },
            ),
            shape = RoundedCornerShape(10.dp),
            color = if (seleccionado) zionCyan else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                1.dp,
                if (seleccionado) zionCyan else zionCardBorder,
            ),
            content = ArmarRutaDialogDiaLabel(s, diaHoy, seleccionado),
        )
    }
}
