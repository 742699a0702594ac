/*
 * Draws one lazy-list row as a full-width card with 12 dp rounded corners and a 1 dp amber border,
 * passing the row's AsesorCortes and the shared forzarA and avisoCorte states unchanged to
 * CorteCardContent.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg

class AsesorCorteItem(
    private val items: List<Any?>,
    private val forzarA: MutableState<AsesorCortes?>,
    private val avisoCorte: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // Every item reaching this row must be an AsesorCortes; null or any other type makes the
        // cast throw.
        val cortes = items[i] as AsesorCortes
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = zionCardBg,
            border = BorderStroke(1.dp, zionAmber),
        ) {
            CorteCardContent(cortes, forzarA, avisoCorte)
        }
    }
}
