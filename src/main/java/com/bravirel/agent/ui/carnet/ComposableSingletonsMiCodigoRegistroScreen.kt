package com.bravirel.agent.ui.carnet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bravirel.agent.ui.theme.ZionCyan

/**
 * Lambdas @Composable sin capturas de la pantalla de código de registro, compartidas como
 * instancias únicas.
 */
object ComposableSingletonsMiCodigoRegistroScreen {
  /**
   * A single shared instance, because the label captures no state and never changes per call.
   */
  internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reintentar",
            color = ZionCyan,
        )
  }
}
