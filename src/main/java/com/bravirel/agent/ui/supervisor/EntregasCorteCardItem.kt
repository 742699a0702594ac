/*
 * Shows one advisor's cortes as a full-width card with 12dp rounded corners, the card background
 * colour and a 1dp card-border outline. It hands all inner layout to EntregasCorteContenido and
 * has no click modifier, so tapping it does nothing.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder

/**
 * Tarjeta de un corte del asesor dentro de la lista de entregas.
 */
@Composable
internal fun LazyItemScope.EntregasCorteCardItem(cortes: AsesorCortes) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCardBorder),
    ) {
        EntregasCorteContenido(cortes = cortes)
    }
}
