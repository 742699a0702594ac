/*
 * Holds two fixed pieces of list content as lambdas on a singleton object, built once so every
 * read returns the same instance. Both take LazyItemScope as receiver, so they can only be used
 * where a lazy list item body is expected.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.ZionAmber

internal object ComposableSingletonsActividadCobradorScreen {
  /**
   * Tells the user the period has more movements than the list shows and asks for a shorter
   * period, drawn small in amber.
   */
  internal val textoHayMasMovimientos: @Composable (LazyItemScope.() -> Unit) =
      {
        Text(
          modifier = Modifier.padding(vertical = 8.dp),
          text = "Hay más movimientos en este período de los que se muestran. Acorta el período para verlos todos.",
          fontSize = 12.sp,
          color = ZionAmber,
        )
      }

  /**
   * Section header from TituloSeccion with a fixed label, so the lambda captures no outside state.
   */
  internal val tituloEntregasYCierres: @Composable (LazyItemScope.() -> Unit) =
      {
        TituloSeccion("Entregas y cierres de caja")
      }
}
