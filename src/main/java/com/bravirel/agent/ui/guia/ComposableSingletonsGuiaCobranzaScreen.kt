/*
 * Provides a shared close icon labelled "Cerrar" for accessibility, tinted with the current
 * MaterialTheme onSurfaceVariant color, which is read when the icon composes.
 */
package com.bravirel.agent.ui.guia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsGuiaCobranzaScreen {
  internal val iconoCerrar: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Cerrar",
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }
}
