/*
 * Holds composable lambdas, each created once as a field of this object, that a lazy list can use
 * as item content on a supervisor screen about cash collections. One item delegates to
 * Explicacion. A green card reports that nothing awaits justification. A heading with a subtitle
 * introduces collections to review. The card gets its body from the separate
 * avisoNadaPorJustificar lambda, which it passes as its Surface content.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen

/**
 * Most fields are typed as LazyItemScope extensions, so they can be passed straight to a lazy list
 * item call.
 */
internal object ComposableSingletonsEfectivoPorJustificarScreen {
  /**
   * Calls Explicacion with no arguments and does not use the LazyItemScope receiver.
   */
  val explicacion: @Composable LazyItemScope.() -> Unit = {
      Explicacion()
  }

  // Content of the "nothing to justify" card
  val avisoNadaPorJustificar: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(16.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
              // A null contentDescription leaves the icon out of accessibility reading, so only
              // the title next to it is announced.
              Icon(
                  Icons.Default.CheckCircle,
                  contentDescription = null,
                  modifier = Modifier.size(24.dp),
                  tint = ZionGreen
              )
              // Fixed 10dp gap between the 24dp icon and the title.
              Spacer(Modifier.width(10.dp))
              Text(
                  "Nada por justificar",
                  color = MaterialTheme.colorScheme.onBackground,
                  fontSize = 16.sp,
                  fontWeight = FontWeight.ExtraBold
              )
          }
          // The 6dp top padding separates this body text from the icon row above it.
          Text(
              "Todo el efectivo que tus asesores cobraron sin se\u00f1al qued\u00f3 registrado. Si alguno no se puede registrar, aparece aqu\u00ed.",
              modifier = Modifier.padding(top = 6.dp),
              color = MaterialTheme.colorScheme.onBackground,
              fontSize = 13.sp,
              lineHeight = 18.sp
          )
      }
  }

  /**
   * The fill uses ZionGreen at 10% alpha and the 1dp border uses it at 40%, so the border stands
   * out from the fill. The body is read from avisoNadaPorJustificar when the Surface composes.
   */
  val tarjetaNadaPorJustificar: @Composable LazyItemScope.() -> Unit = {
      Surface(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(14.dp),
          color = ZionGreen.copy(alpha = 0.1f),
          border = BorderStroke(1.dp, ZionGreen.copy(alpha = 0.4f)),
          content = avisoNadaPorJustificar
      )
  }

  /**
   * The 10dp top padding spaces this heading from the list item before it.
   */
  val tituloCobrosParaRevisar: @Composable LazyItemScope.() -> Unit = {
      Column(modifier = Modifier.padding(top = 10.dp)) {
          Text(
              "COBROS PARA REVISAR",
              color = ZionCyan,
              fontSize = 12.sp,
              fontWeight = FontWeight.ExtraBold,
              letterSpacing = 0.6.sp
          )
          // onSurfaceVariant gives the subtitle a more muted colour than the ZionCyan heading
          // above it.
          Text(
              "S\u00ed quedaron registrados (o est\u00e1n por registrarse), pero algo pide que los mires: llegaron tarde, la tasa era distinta, el cliente cambi\u00f3 de asesor\u2026",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = 12.sp,
              lineHeight = 16.sp
          )
      }
  }
}
