/*
 * Draws one pending delivery as a clickable full-width card. Its border colour depends on the
 * delivery's out-of-hours flag. AbrirEntrega builds the click handler from the delivery and both
 * MutableState holders, while EntregasPendienteContent draws the card body from the delivery
 * alone.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.ResultadoEntrega
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder

/**
 * Reads items[i] directly, so i must be within the bounds of items, and an out-of-range index
 * throws.
 */
@Composable
internal fun EntregasPendienteItem(items: List<EntregaPendiente>, abiertaState: MutableState<EntregaPendiente?>, resultadoState: MutableState<ResultadoEntrega?>, i: Int) { val pendiente = items[i]
        // When fueraDeHora is true, the border is zionAmber; when it is false, the card keeps the
        // regular zionCardBorder colour.
        val borderColor = if (pendiente.fueraDeHora) zionAmber else zionCardBorder
        // El manejador de clic se recuerda solo en función de la entrega mostrada
        val onClick = remember(pendiente) { AbrirEntrega(pendiente, abiertaState, resultadoState) }
        // A click hands this entry and both states to AbrirEntrega.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = zionCardBg,
            border = BorderStroke(1.dp, borderColor)
        ) {
            // The content receives only the delivery, and both states stay with the click handler.
            EntregasPendienteContent(pendiente)
        }
    }
