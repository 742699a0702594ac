/*
 * Draws one date entry of a lazy list as a rounded, bordered surface whose content comes from
 * RutaDelAsesorRow and whose tap runs asesorClickAction; the selected flag picks cyan or the
 * default fill and border.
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

import com.bravirel.agent.data.RutaDeAsesor
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan

private class RutaDelAsesorItemContent(
    private val items: List<String>,
    private val rutaDeAsesor: RutaDeAsesor?,
    private val estado: EstadoDelAsesor,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // With a null rutaDeAsesor no entry is selected, since a non-null string never equals
        // null.
        val s = items[index]

        // The chosen date is highlighted; without one, today's date is.
        val selected = s == (rutaDeAsesor?.fecha ?: rutaDeAsesor?.hoy)

        // remember keyed on estado, s and rutaDeAsesor keeps one click lambda across
        // recompositions until any of them changes.
        Surface(
            modifier = Modifier.clickable(onClick = remember(estado, s, rutaDeAsesor) {
                asesorClickAction(estado, s, rutaDeAsesor)
            }),
            shape = RoundedCornerShape(10.dp),
            color = if (selected) ZionCyan else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (selected) ZionCyan else ZionCardBorder),
        ) { RutaDelAsesorRow(s, rutaDeAsesor, selected) }
    }
}
