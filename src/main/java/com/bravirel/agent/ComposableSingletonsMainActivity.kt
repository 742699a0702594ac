/*
 * Keeps fixed Spanish text labels as composable lambdas in one object, so callers pass the same
 * instances as slot content instead of building new lambdas. Three take a RowScope receiver, the
 * receiver Material 3 button content slots use.
 */
package com.bravirel.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/** Shared button and label contents used by the main activity's dialogs. */
internal object ComposableSingletonsMainActivity {
  /**
   * This one has no RowScope receiver, so it fits slots taking a plain composable. Its colour
   * follows the theme's onBackground.
   */
  @JvmField
  var textoCerrarSesion: @Composable () -> Unit = {
    Text(text = "Cerrar sesión", color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Reassigning any of these mutable fields changes the label for every later reader.
   */
  @JvmField
  var textoCancelar: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Uses a fixed theme colour constant, not the colour scheme.
   */
  @JvmField
  var textoSalir: @Composable RowScope.() -> Unit = {
    Text(text = "Salir", color = ZionTextPrimary, fontWeight = FontWeight.Bold)
  }

  /**
   * The 13 sp size keeps this longer label smaller than the others.
   */
  @JvmField
  var textoAbrirAjustesDelTelefono: @Composable RowScope.() -> Unit = {
    Text(text = "Ya la rechacé antes: abrir ajustes del teléfono", color = ZionTextSecondary,
        fontSize = 13.sp)
  }
}
