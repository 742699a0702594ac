/*
 * Keeps the carnet dialog's capture-free composable lambdas as fields of one shared object, so
 * each is created once and reused.
 */
package com.bravirel.agent.ui.carnet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Lambdas @Composable sin capturas del diálogo del carnet, compartidas como instancias únicas.
 */
object ComposableSingletonsCarnetDigitalDialog {
  /**
   * The tint is read from MaterialTheme when this composes, so it follows the active color scheme;
   * "Cerrar" is the label accessibility services announce.
   */
  internal val iconoCerrar: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * The RowScope receiver lets this serve as row-shaped content, and its color is fixed rather
   * than taken from the theme.
   */
  internal val textoEntendidoVolver: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido / Volver",
            color = Color(0xFF030816),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
  }
}
