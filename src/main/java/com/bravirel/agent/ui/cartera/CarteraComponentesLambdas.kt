/*
 * Holds two button-label lambdas as top-level values. Each is a bold Text in a theme color with a
 * RowScope receiver, so it fits a button's content slot.
 */
package com.bravirel.agent.ui.cartera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen

/**
 * Top-level composable lambdas para CarteraComponentes.kt
 */

val llamarButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Llamar", color = ZionGreen, fontWeight = FontWeight.Bold)
}

/**
 * Same shape as the call label, with only the text and the cyan color changed.
 */
val cerrarButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar", color = ZionCyan, fontWeight = FontWeight.Bold)
}
