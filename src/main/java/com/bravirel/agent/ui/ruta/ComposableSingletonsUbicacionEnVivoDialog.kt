/*
 * Keeps three button contents, for asking again, closing and opening a map, as composable lambdas
 * held in object properties. Each lambda is created once and reused on every read. All three take
 * a RowScope receiver, so they can only run inside a row scope such as button content.
 */
package com.bravirel.agent.ui.ruta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg

internal object ComposableSingletonsUbicacionEnVivoDialog {

    // <editor-fold defaultstate="collapsed" desc="compose">

    internal val textoPedirOtraVez: @Composable RowScope.() -> Unit = {
        Text("Pedir otra vez", color = zionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * With no color or weight set, this text takes the slot's content color, unlike the other two,
     * which set zionCyan or zionDarkBg.
     */
    internal val textoCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    /**
     * An 18dp decorative icon and a 6dp gap come before the label, so the text alone names the
     * action for accessibility.
     */
    internal val iconoYTextoAbrirEnElMapa: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Map, null, tint = zionDarkBg,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Abrir en el mapa", color = zionDarkBg, fontWeight = FontWeight.ExtraBold)
    }
    // </editor-fold>
}
