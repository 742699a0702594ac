/*
 * Holds one shared composable lambda, a bold cyan "Entendido" label whose RowScope receiver suits
 * a row slot such as a button's content.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bravirel.agent.ui.theme.zionCyan

internal object ComposableSingletonsCobrosPendientesCard {
    internal val textoEntendido: @Composable RowScope.() -> Unit = { Text(text = "Entendido", color = zionCyan, fontWeight = FontWeight.Bold) }
}
