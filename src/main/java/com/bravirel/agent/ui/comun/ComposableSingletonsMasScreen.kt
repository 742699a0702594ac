/*
 * Keeps two shared composable lambdas as fields, so callers can pass the same instance into
 * composable slots instead of building a new lambda each time.
 */
package com.bravirel.agent.ui.comun

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bravirel.agent.ui.theme.zionCyan

object ComposableSingletonsMasScreen {
  /**
   * Draws nothing, for a slot that must be filled but should stay empty.
   */
  internal val vacio: @Composable () -> Unit = {}

  internal val iconoVolver: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Volver",
          tint = zionCyan,
      )
  }
}
