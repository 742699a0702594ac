/*
 * Holds four fixed composable lambdas, each drawing one Spanish text label. Because they are
 * object-level vals, each lambda is built once and reused across recompositions. Three take a
 * RowScope receiver, so they fit any slot that lays out its content in a row.
 */
package com.bravirel.agent.ui.imei

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionDarkBg

// Shared composable contents for the buttons and labels of the IMEI dialog.
internal object ComposableSingletonsVerificarImei {
  internal val textoCerrar: @Composable RowScope.() -> Unit = {
    Text(
      "Cerrar",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  /**
   * Has no RowScope receiver, so it fits a plain composable slot, with a smaller 12 sp size for a
   * caption.
   */
  internal val textoQueMuestraLaPantalla: @Composable () -> Unit = {
    Text(
      "Qué muestra la pantalla",
      fontSize = 12.sp,
    )
  }
  internal val textoCancelar: @Composable RowScope.() -> Unit = {
    Text(
      "Cancelar",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  /**
   * Dark background color and extra bold weight set this label apart from the muted labels above.
   */
  internal val textoListo: @Composable RowScope.() -> Unit = {
    Text(
      "LISTO",
      color = ZionDarkBg,
      fontWeight = FontWeight.ExtraBold,
    )
  }
}
