/*
 * Keeps three composable lambdas as fields of a singleton object, so every call site reuses the
 * same instance instead of building a new lambda.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextSecondary

internal object ComposableSingletonsDetalleCobro {
    /**
     * Has no scope receiver, so it fits any slot that takes a plain composable, and its
     * description gives the close icon an accessible label.
     */
    internal val iconoCerrar: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Cerrar", tint = zionTextSecondary) }
    internal val textoReintentar: @Composable RowScope.() -> Unit = { Text(text = "Reintentar", color = zionDarkBg, fontWeight = FontWeight.Bold) }
    /**
     * The icon's description is null because the "Llamar" text beside it already names the action,
     * and the 6 dp spacer keeps the two apart inside the row.
     */
    internal val iconoYTextoLlamar: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(16.dp), tint = zionCyan); Spacer(Modifier.width(6.dp)); Text(text = "Llamar", color = zionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
