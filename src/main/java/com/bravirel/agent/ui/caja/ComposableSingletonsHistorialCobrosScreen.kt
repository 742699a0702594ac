/*
 * Groups four ready-made composable lambdas: two cyan icons, a retry label and an empty-list
 * message, each held once in a singleton object so every use shares one instance.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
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

internal object ComposableSingletonsHistorialCobrosScreen {
    internal val iconoActualizar: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Actualizar", tint = zionCyan) }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, so "Volver" points the right way in
     * either direction.
     */
    internal val iconoVolver: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = zionCyan) }
    /**
     * It has the same text and styling as the label in ComposableSingletonsDetalleCobro but is a
     * separate object, so changing one leaves the other as it is.
     */
    internal val textoReintentar: @Composable RowScope.() -> Unit = { Text(text = "Reintentar", color = zionDarkBg, fontWeight = FontWeight.Bold) }
    /**
     * The LazyItemScope receiver means it can only be invoked as a lazy list item.
     */
    internal val textoNoHayCobrosEnElPeriodo: @Composable LazyItemScope.() -> Unit = { Text(text = "No hay cobros en este período.", modifier = Modifier.padding(vertical = 12.dp), color = zionTextSecondary, fontSize = 13.sp) }
}
