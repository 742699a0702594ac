/*
 * Renders one entry of a list of (advisor, cut) pairs as a tappable card whose accent colour
 * follows the cut's tone from CierreCorteLogica.tono. The click handler is an EntregasCorteClick
 * built from the pair and three caller-owned states: cerrarEn, resultado and avisoCorte. This item
 * only passes those states on, so anything the handler writes is seen by whoever holds the same
 * state objects.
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

import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.CierreCorteLogica
import com.bravirel.agent.data.CorteACiegasLogica
import com.bravirel.agent.data.CortePorCerrar
import com.bravirel.agent.data.ResultadoEntrega
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Fila clickable de un corte por cerrar; el lambda de clic se recuerda por (asesor, corte).
 */
@Composable
internal fun LazyItemScope.EntregasCorteClickItem(
    items: List<Pair<AsesorCortes, CortePorCerrar>>,
    index: Int,
    cerrarEn: MutableState<Pair<AsesorCortes, CortePorCerrar>?>,
    resultado: MutableState<ResultadoEntrega?>,
    avisoCorte: MutableState<String?>,
) {
    // index must lie within items, since an out-of-range index throws here.
    val (cortes, cerrar) = items[index]
    val tono = CierreCorteLogica.tono(cerrar)
    // The when has no else branch, so a new Tono value will not compile until it gets a colour
    // here.
    val tonoColor = when (tono) {
        CorteACiegasLogica.Tono.CUADRA -> zionGreen
        CorteACiegasLogica.Tono.SOBRANTE -> zionAmber
        CorteACiegasLogica.Tono.FALTANTE -> zionRed
        CorteACiegasLogica.Tono.SIN_DATO -> zionTextSecondary
    }
    // Keyed on the pair, the handler is rebuilt only when the advisor or the cut changes, not on
    // every recomposition. The states are not keys, so different MutableState instances passed
    // later are not picked up until the pair changes.
    val alAbrir = remember(cortes, cerrar) {
        EntregasCorteClick(cortes, cerrar, cerrarEn, resultado, avisoCorte)
    }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = alAbrir),
        shape = RoundedCornerShape(12.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCyan.copy(alpha = 0.6f)),
    ) {
        // CorteItemContent builds a value that the trailing () calls right away inside the Surface
        // content.
        CorteItemContent(cerrar = cerrar, tono = tono, colorTono = tonoColor, cortes = cortes)()
    }
}
