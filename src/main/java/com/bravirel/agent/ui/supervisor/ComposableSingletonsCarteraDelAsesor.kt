/*
 * Holds one fixed label lambda on a singleton object, so every read returns the same instance.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.ZionTextSecondary

internal object ComposableSingletonsCarteraDelAsesor {
  /**
   * The RowScope receiver fits a row-based slot such as button content, drawn small, bold and in
   * the secondary text color.
   */
  internal val textoActualizarCartera: @Composable (RowScope.() -> Unit) =
      {
        Text(
          text = "Actualizar cartera",
          color = ZionTextSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }
}
