/*
 * Shows a dialog that asks the server for a client's live location and then polls for what the
 * client's phone shares. The first effect sends the request and stores it in pedido. The second
 * effect is keyed on that request's id and refreshes sesion every ten seconds. The text and the
 * map button read the point derived from sesion.
 */
package com.bravirel.agent.ui.ruta

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.PedidoUbicacion
import com.bravirel.agent.data.SesionUbicacion
import com.bravirel.agent.data.VisitaRuta
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.delay

/** Cada cuánto se vuelve a mirar la ubicación mientras el diálogo está abierto. */
private const val CADA_MS = 10_000L

/**
 * Pide al teléfono del cliente que comparta su ubicación y la muestra mientras llega, con el
 * botón para abrirla en el mapa.
 */
@Composable
fun UbicacionEnVivoDialog(visita: VisitaRuta, apiClient: ApiClient, onCerrar: () -> Unit) {
    val context = LocalContext.current
    var pedido by remember { mutableStateOf<PedidoUbicacion?>(null) }
    var sesion by remember { mutableStateOf<SesionUbicacion?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cada "Pedir otra vez" sube el contador y vuelve a pedir.
    var pedidos by remember { mutableIntStateOf(0) }

    // Runs on first composition and again each time pedidos changes. If a retry fails, pedido
    // keeps the earlier request, so polling for that earlier request carries on.
    LaunchedEffect(pedidos) {
        error = null
        apiClient.pedirUbicacionEnVivo(visita.clientId, null).fold(
            onSuccess = { pedido = it },
            onFailure = { error = it.message ?: "No se pudo pedir la ubicación" },
        )
    }
    // A new requestId cancels the running loop and starts another one. A null request returns
    // without polling. The loop ends only when the dialog leaves composition and the coroutine is
    // cancelled inside delay. Failed lookups are ignored, so the last sesion stays on screen.
    LaunchedEffect(pedido?.requestId) {
        val id = pedido?.requestId ?: return@LaunchedEffect
        while (true) {
            apiClient.verUbicacionEnVivo(id).onSuccess { sesion = it }
            delay(CADA_MS)
        }
    }
    // Prefers ultimaConocida and falls back to the last entry of puntos. It is null until either
    // one exists.
    val punto = sesion?.ultimaConocida ?: sesion?.puntos?.lastOrNull()

    ZionAlertDialog(
        onDismissRequest = onCerrar,
        title = {
            Column {
                Text("Ubicación en vivo", fontWeight = FontWeight.Bold)
                Text(visita.nombre, fontSize = 13.sp, color = ZionCyan)
            }
        },
        text = {
            Column {
                pedido?.mensaje?.let { Text(it, fontSize = 13.sp) }
                error?.let { Text(it, fontSize = 13.sp, color = ZionRed) }
                if (punto != null) {
                    // Precision is truncated by toInt, so precisionM 12.7 shows as " (±12 m)". A
                    // missing precision or hora adds nothing to the text.
                    Text(
                        "Última ubicación: ${punto.lat}, ${punto.lng}" +
                            (punto.precisionM?.let { " (±${it.toInt()} m)" } ?: "") + (punto.hora?.let { " · $it" } ?: ""),
                        fontSize = 13.sp,
                    )
                } else if (pedido != null) {
                    // Shown only while a request exists but no point has arrived yet.
                    Text("Esperando la ubicación del teléfono del cliente…", fontSize = 13.sp, color = ZionTextSecondary)
                }
            }
        },
        confirmButton = {
            if (punto != null) {
                // The same coordinates serve as both the geo location and the query. runCatching
                // swallows any exception from startActivity, such as when no app handles the URI.
                Button(
                    onClick = {
                        val geo = "${punto.lat},${punto.lng}"
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$geo?q=$geo"))) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsUbicacionEnVivoDialog.iconoYTextoAbrirEnElMapa,
                )
            }
        },
        dismissButton = {
            Row {
                // Bumping the counter relaunches the request effect.
                TextButton(onClick = { pedidos++ }, content = ComposableSingletonsUbicacionEnVivoDialog.textoPedirOtraVez)
                TextButton(onClick = onCerrar, content = ComposableSingletonsUbicacionEnVivoDialog.textoCerrar)
            }
        },
        containerColor = ZionCardBg,
    )
}
