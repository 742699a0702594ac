/*
 * Keeps three fixed composable lambdas for a dialog as values on a singleton object: a back icon,
 * a retry label and a field label. None captures outside state, so one shared instance serves
 * every caller.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.bravirel.agent.ui.theme.ZionCyan

internal object ComposableSingletonsArmarRutaDialog {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and the content description labels the
   * icon for screen readers.
   */
  internal val iconoVolver: @Composable (() -> Unit) =
      {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Volver",
          tint = ZionCyan,
        )
      }

  /**
   * The RowScope receiver fits a row-based slot such as a Material3 button's content.
   */
  internal val textoReintentar: @Composable (RowScope.() -> Unit) =
      {
        Text(
          text = "Reintentar",
          color = ZionCyan,
          fontWeight = FontWeight.Bold,
        )
      }

  internal val textoNotaParaElAsesor: @Composable (() -> Unit) = {
    Text("Nota para el asesor (opcional)")
  }
}
