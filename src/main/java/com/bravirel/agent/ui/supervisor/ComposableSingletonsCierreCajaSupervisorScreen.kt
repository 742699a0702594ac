/*
 * Holds composable lambdas as fields of one object, each drawing a fixed label for a button or a
 * field. Because the object creates them once, every caller shares the same instances and no new
 * lambdas are built on each recomposition. Members with a RowScope receiver fit row-shaped slots
 * such as button content. The members without a receiver fit plain composable slots.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionGreen

// Shared composable lambdas used by the supervisor cash-closing screen.
internal object ComposableSingletonsCierreCajaSupervisorScreen {

    // Content of the main submit button.
    internal val iconoYTextoEnviarCierre: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = zionDarkBg
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Enviar cierre",
            color = zionDarkBg,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Same words as the icon button above but with no icon, drawn in zionGreen instead of
     * zionDarkBg.
     */
    internal val textoEnviarCierre: @Composable RowScope.() -> Unit = {
        Text("Enviar cierre", color = zionGreen, fontWeight = FontWeight.Bold)
    }

    /**
     * The color is read from MaterialTheme when the lambda composes, so it follows the active
     * color scheme, unlike the fixed zion colors.
     */
    internal val textoRevisar: @Composable RowScope.() -> Unit = {
        Text("Revisar", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Has no receiver, so it cannot be passed where a RowScope lambda is expected.
     */
    internal val textoTotalContadoEnDolares: @Composable () -> Unit = {
        Text("Total contado en dólares (USD)")
    }

    /**
     * The amount is a literal string, not formatted from any value.
     */
    internal val textoMontoCero: @Composable () -> Unit = {
        Text("0.00")
    }

    /**
     * Has no receiver, like the two lambdas above.
     */
    internal val textoNotaOpcional: @Composable () -> Unit = {
        Text("Nota (opcional)")
    }

    /**
     * Same cyan bold style as textoEntendido; only the word differs.
     */
    internal val textoCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = zionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the theme's default font size, unlike the 15sp submit label.
     */
    internal val textoEntendido: @Composable RowScope.() -> Unit = {
        Text("Entendido", color = zionCyan, fontWeight = FontWeight.Bold)
    }
}
