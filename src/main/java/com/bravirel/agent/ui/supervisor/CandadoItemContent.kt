/*
 * Draws each lazy-list row of pending candados as a rounded, red-bordered card; clicking it runs a
 * CandadoClickHandler built from that item plus the shared abierto and resultado states.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravirel.agent.data.CandadoPendiente
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionRed

internal class CandadoItemContent(
    private val items: List<CandadoPendiente>,
    private val abierto: MutableState<CandadoPendiente?>,
    private val resultado: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // Indexes directly, so the lazy list's item count must equal items.size or an out-of-range
        // index throws.
        val p = items[i]
        // remember(p) reuses one handler across recompositions and builds a new one only when this
        // row's item changes.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(p) { CandadoClickHandler(p, abierto, resultado) }),
            shape = RoundedCornerShape(12.dp),
            color = zionCardBg,
            border = BorderStroke(1.dp, zionRed.copy(alpha = 0.5f)),
        ) { CandadoCardContent(p) }
    }
}
