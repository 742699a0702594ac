/*
 * Renders a full-screen alert that, while bloqueado is true, shows only a heading and an unlock
 * button. Once unlocked, it names the client in breach, the place and the advisor, with buttons to
 * call the main or alternate number or to open the live location dialog. The place text starts
 * from LugarLegible.humanizarRapido and is replaced by the result of humanizarLugar, computed off
 * the main thread. verMapa decides whether UbicacionEnVivoDialog is drawn over the screen, and the
 * alerts and close buttons appear in both states.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.LugarLegible
import com.bravirel.agent.data.VisitaRuta
import com.bravirel.agent.ui.comun.zionAreaSegura
import com.bravirel.agent.ui.ruta.UbicacionEnVivoDialog
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La alerta a pantalla completa de [AlertaActivity]. Con el teléfono bloqueado
 * no deja ver al cliente hasta desbloquear; después: llamarlo, ver su
 * ubicación, ir a las alertas o cerrar.
 */
@Composable
fun PantallaAlerta(
    cliente: String?,
    detalle: String?,
    telefono: String?,
    telefonoAlterno: String?,
    cobrador: String?,
    clientId: String?,
    client: ApiClient,
    abrirMapa: Boolean,
    bloqueado: Boolean,
    onDesbloquear: () -> Unit,
    onCall: (String) -> Unit,
    onRevisarAlertas: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    // Primero lo que ya se sabe del lugar; la dirección llega después.
    var lugar by remember { mutableStateOf(LugarLegible.humanizarRapido(detalle)) }
    // Keyed on detalle, so a new detalle cancels the running lookup and starts another. With a
    // null detalle nothing runs and lugar keeps the quick value. The lookup runs on
    // Dispatchers.IO, and only its result is written back to lugar.
    LaunchedEffect(detalle) {
        detalle?.let { lugar = withContext(Dispatchers.IO) { humanizarLugar(ctx, it) } }
    }
    // Seeded once from abrirMapa and not keyed, so later changes to abrirMapa have no effect. If
    // abrirMapa is true while locked, the bloqueado check keeps the dialog hidden, and it appears
    // as soon as the screen is unlocked.
    var verMapa by remember { mutableStateOf(abrirMapa) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().zionAreaSegura().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.Warning, null, tint = ZionRed, modifier = Modifier.size(64.dp))
            // While locked, no client data reaches the UI: name, place, advisor, phones and the
            // map button all sit in the else branch.
            if (bloqueado) {
                Text("Alerta de custodia en tu cartera", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                    color = ZionRed, textAlign = TextAlign.Center)
                Button(
                    onClick = onDesbloquear, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionRed),
                    content = ComposableSingletonsAlertaActivity.textoDesbloquearParaVer,
                )
            } else {
                // A null cliente falls back to a generic phrase, so the heading always has a
                // subject.
                Text("${cliente ?: "Un cliente de tu cartera"} está incumpliendo el contrato: llámalo",
                    fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = ZionRed, textAlign = TextAlign.Center)
                // Blank place text is not drawn, so no empty line takes space in the spaced
                // column.
                if (lugar.isNotBlank()) Text(lugar, fontSize = 15.sp, color = ZionTextPrimary, textAlign = TextAlign.Center)
                cobrador?.let { Text("Asesor: $it", fontSize = 13.sp, color = ZionTextSecondary) }
                // Null or blank numbers produce no button, and the shown number is passed
                // unchanged to onCall, as is the alternate below.
                telefono?.takeIf { it.isNotBlank() }?.let { tel ->
                    Button(
                        onClick = { onCall(tel) }, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    ) { Text("LLAMAR $tel", color = ZionDarkBg, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold) }
                }
                telefonoAlterno?.takeIf { it.isNotBlank() }?.let { tel ->
                    OutlinedButton(onClick = { onCall(tel) }, modifier = Modifier.fillMaxWidth()) {
                        Text("ALTERNO $tel", color = ZionCyan, fontWeight = FontWeight.Bold)
                    }
                }
                // Uses the same clientId check as the dialog condition at the end, so this button
                // never sets verMapa for a dialog that could not draw.
                if (!clientId.isNullOrBlank()) Button(
                    onClick = { verMapa = true }, modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsAlertaActivity.iconoYTextoVerUbicacionEnElMapa,
                )
            }
            // Present in both states, so the user can leave or go to the alerts list without
            // unlocking.
            OutlinedButton(onClick = onRevisarAlertas, content = ComposableSingletonsAlertaActivity.textoVerAlertas)
            TextButton(onClick = onDone, content = ComposableSingletonsAlertaActivity.textoCerrar)
        }
    }
    // La ubicación en vivo del equipo del cliente, la misma que se pide desde la ruta.
    if (verMapa && !bloqueado && !clientId.isNullOrBlank()) {
        // The visit is built from clientId and the client name or a generic label. The dismiss
        // callback clears verMapa, which removes the dialog on the next recomposition.
        UbicacionEnVivoDialog(VisitaRuta(clientId, cliente ?: "Cliente de tu cartera"), client) { verMapa = false }
    }
}
