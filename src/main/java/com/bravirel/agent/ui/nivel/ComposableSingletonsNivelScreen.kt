/*
 * Keeps shared composable content lambdas as properties of a singleton object, so each lambda is
 * built once when the object is first used and the same instance is handed out on every
 * recomposition. Because the instances stay the same, callers can pass them as slot content
 * without allocating new ones each time. The object holds a refresh icon, two bold button labels
 * and the body of an explanation card.
 */
package com.bravirel.agent.ui.nivel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg

// Lambdas reutilizadas (equivalente a ComposableSingletons que genera el compilador de
// Compose). Se crean una sola vez.
internal object ComposableSingletonsNivelScreen {
    /**
     * contentDescription gives screen readers a label, and the tint is fixed to ZionCyan rather
     * than taken from the theme.
     */
    val iconoActualizar: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Actualizar", tint = ZionCyan)
    }

    val textoReintentar: @Composable RowScope.() -> Unit = {
        Text("Reintentar", color = ZionDarkBg, fontWeight = FontWeight.Bold)
    }

    /**
     * Although it runs in a ColumnScope, it nests its own Column, so the 14dp padding sits inside
     * the caller's container.
     */
    val textoComoSeMide: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Cómo se mide",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // 12sp text on an 18sp line height gives 1.5 line spacing for the longer paragraph.
            Text(
                text = "Tu nivel pesa más la salud de tu cartera que cuánto cobras: el cliente " +
                    "al día vale más que el cobro apurado. Lo calcula el servidor con tus " +
                    "cobros, tu mora y tus arqueos; no se puede cambiar desde el teléfono. " +
                    "Sube un escalón por cierre y baja los que haga falta.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }

    val textoConfirmar: @Composable RowScope.() -> Unit = {
        Text("Confirmar que lo recibí", color = ZionDarkBg, fontWeight = FontWeight.Bold)
    }
}
