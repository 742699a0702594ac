/*
 * The "Más" screen lists rarely used options as tappable card rows grouped under section headers,
 * and esMaster decides which rows appear and what the code row says. MasScreen holds no state of
 * its own: each tap goes to a callback from the caller, and the sunlight switch shows modoSolar
 * and reports changes through onModoSolar. contenidoExtra and version let the caller put its own
 * content at the top of "Mi trabajo" and at the very bottom. Seccion and Fila give every header
 * and row the same look, and SubPantalla sends both the on-screen arrow and the phone's back
 * button to the same onAtras.
 */
package com.bravirel.agent.ui.comun

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

// ====================================================================================
// "MÁS": opciones que no se usan todos los días: candados por aprobar, cartera, perfil,
// código, nivel, credencial, guía de cobranza, luz solar, cerrar sesión.
// ====================================================================================

@Composable
fun MasScreen(
  esMaster: Boolean,
  modoSolar: Boolean,
  version: @Composable () -> Unit,
  onCandados: () -> Unit,
  onNivel: () -> Unit,
  onPerfil: () -> Unit,
  onCartera: () -> Unit = {},
  onCodigo: () -> Unit = {},
  contenidoExtra: @Composable () -> Unit = {},

  onCredencial: () -> Unit,
  onGuia: () -> Unit,
  onModoSolar: (Boolean) -> Unit,
  onCerrarSesion: () -> Unit,
) {
  // verticalScroll comes before padding, so the 16.dp padding is part of the scrolled content and
  // scrolls with the rows instead of staying fixed around the viewport.
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("Más", color = ZionTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    Text("Lo que no usas todos los días.", color = ZionTextSecondary, fontSize = 13.sp)

    // === Mi trabajo ===
    Seccion("Mi trabajo")
    // The caller's content is placed first under "Mi trabajo", above "Mi perfil". It defaults to
    // empty, so a caller that passes nothing gets no extra rows.
    contenidoExtra()
    Fila(
      Icons.Filled.Person, "Mi perfil",
      "Tus datos, y los teléfonos y motos que tienes a tu cargo.", onPerfil,
    )
    // "Mi cartera" es la vista de sus clientes (cuánto debe cada uno y su próxima cuota).
    // No aplica al master.
    if (!esMaster) {
      // onCartera defaults to a no-op, so a non-master caller must pass it for this row's tap to
      // do anything.
      Fila(
        Icons.Filled.People, "Mi cartera",
        "Tus clientes, cuánto debe cada uno y su próxima cuota.", onCartera,
      )
    }
    // El código para registrar clientes sirve a ambos. La diferencia es solo el texto.
    Fila(
      Icons.Filled.QrCode2, "Mi código para registrar clientes",
      if (esMaster) "El código de tu Master Hub. El cliente lo escanea al registrarse y queda en tu Master Hub."
      else "Tu código. El cliente lo escanea al registrarse y queda en tu Master Hub.",
      onCodigo,
    )
    // Exactly one of these two rows is shown. Masters get the approval row wired to onCandados,
    // and everyone else gets "Mi nivel" wired to onNivel, so onCandados is only reachable for
    // masters and onNivel only for non-masters.
    if (esMaster) {
      Fila(
        Icons.Filled.Lock, "Candados por aprobar",
        "Aprueba o rechaza el bloqueo del teléfono de un cliente. Nadie lo decide solo.", onCandados,
      )
    } else {
      Fila(Icons.Filled.EmojiEvents, "Mi nivel", "Tu puntaje, tu nivel y cómo subir.", onNivel)
    }

    // === Ayuda ===
    Seccion("Ayuda")
    Fila(
      Icons.Filled.MenuBook, "Guía de cobranza",
      "Qué decir frente a un cliente difícil. Funciona sin señal.", onGuia,
    )
    // Sirve a ambos.
    Fila(
      Icons.Filled.Badge, "Credencial institucional",
      "Tu carnet con el código QR para que un cliente te verifique.", onCredencial,
    )

    // === Ajustes ===
    Seccion("Ajustes")
    // This card is built inline instead of with Fila because it ends in a Switch instead of a
    // chevron and the card itself is not clickable, so only the Switch changes the mode.
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      color = ZionCardBg,
      border = BorderStroke(1.dp, ZionCardBorder),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon is a moon while modoSolar is on and a sun while it is off.
        Icon(
          if (modoSolar) Icons.Filled.Nightlight else Icons.Filled.LightMode,
          contentDescription = null, tint = ZionCyan,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
          Text("Modo luz solar",
            color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
          Text("Pantalla más clara para leer a pleno sol.",
            color = ZionTextSecondary, fontSize = 12.sp)
        }
        // The Switch is controlled: it only reports the requested value through onModoSolar and
        // moves once the caller recomposes with the new modoSolar.
        Switch(checked = modoSolar, onCheckedChange = onModoSolar)
      }
    }

    // === Cuenta ===
    Seccion("Cuenta")
    // Passing ZionRed tints the icon and also turns the title red, because Fila checks for exactly
    // this color.
    Fila(
      Icons.Filled.ExitToApp, "Cerrar sesión",
      "Sales de la app en este teléfono. Lo que tengas guardado sin enviar se conserva.",
      onCerrarSesion, color = ZionRed,
    )

    // With the column spacing on both sides, the version footer sits 8 + 8 + 8 = 24.dp below
    // "Cerrar sesión".
    Spacer(modifier = Modifier.height(8.dp))
    // version is the last child of the column, so whatever the caller supplies ends the scrollable
    // content.
    version()
  }
}

@Composable
private fun Seccion(titulo: String) {
  // Seccion has no wrapper, so the Spacer and the Text become separate children of the caller's
  // Column. With 8.dp spacing, a header sits 8 + 6 + 8 = 22.dp below the row before it but only
  // 8.dp above its first row.
  Spacer(modifier = Modifier.height(6.dp))
  Text(titulo.uppercase(), color = ZionTextSecondary,
    fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
}

@Composable
private fun Fila(
  icono: ImageVector,
  titulo: String,
  detalle: String,
  onClick: () -> Unit,
  color: Color = ZionCyan,
) {
  // The whole card is the tap target, so a tap on the icon, the text or the chevron all call
  // onClick.
  Surface(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    shape = RoundedCornerShape(12.dp),
    color = ZionCardBg,
    border = BorderStroke(1.dp, ZionCardBorder),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(icono, contentDescription = null, tint = color)
      Spacer(Modifier.width(12.dp))
      // weight(1f) gives the text column all width left after both icons, so a long detalle wraps
      // and the chevron stays at the right edge.
      Column(modifier = Modifier.weight(1f)) {
        Text(titulo,
          color = if (color == ZionRed) ZionRed else ZionTextPrimary,
          fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(detalle, color = ZionTextSecondary, fontSize = 12.sp, lineHeight = 16.sp)
      }
      // The chevron is decorative and has no description, and it is muted on every row regardless
      // of color.
      Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = ZionTextMuted)
    }
  }
}

/**
 * Cabecera de una SUBPANTALLA de "Más": título + botón atrás. El botón atrás del teléfono
 * también llama a onAtras.
 */
@Composable
fun SubPantalla(titulo: String, onAtras: () -> Unit, contenido: @Composable () -> Unit) {
  // While SubPantalla is composed, this handler takes the system back press and calls onAtras
  // instead of the default back behavior.
  BackHandler(onBack = onAtras)
  Column(modifier = Modifier.fillMaxSize()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onClick = onAtras) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Atrás", tint = ZionTextPrimary)
      }
      Text(titulo, color = ZionTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    // weight(1f) gives the content all the height left under the header row, and the content
    // starts at the top-left corner.
    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      contenido()
    }
  }
}
