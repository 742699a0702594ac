/*
 * Fetches the user's own client-registration code through a raw RPC call and shows it as text plus
 * a QR image. A single `estado` value drives the screen: null shows a spinner, and the parsed
 * result selects the ready card, a not-available notice or an error notice. The `recargar` counter
 * keys the loading effect, so the error notice's retry button starts a new fetch just by
 * incrementing it. `Aviso` is the shared notice card for the not-available and error cases.
 */
package com.bravirel.agent.ui.carnet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CodigoRegistroLogica
import com.bravirel.agent.data.EstadoCodigoRegistro
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Muestra el código propio para registrar clientes y su QR. La lógica vive
 * en CodigoRegistroLogica; el QR se dibuja con QrDeMarca.
 *
 * Si el cliente no puede escanearlo, puede ESCRIBIR el código a mano.
 */
@Composable
fun MiCodigoRegistroScreen(apiClient: ApiClient) {
    // Null means loading. It is the starting value and is set back to null before every fetch, so
    // the spinner branch below doubles as the loading state.
    var estado by remember { mutableStateOf<EstadoCodigoRegistro?>(null) }
    // Only used as the effect key: its value never matters, only that it changes, e.g. a retry
    // moves it from 0 to 1 and relaunches the fetch.
    var recargar by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever `recargar` changes; Compose cancels the
    // previous coroutine when the key changes, so a retry replaces any fetch still in flight.
    LaunchedEffect(recargar) {
        // Clearing the state first makes a retry show the spinner again instead of leaving the old
        // error message on screen until the new result arrives.
        estado = null
        // The raw RPC result goes straight into `CodigoRegistroLogica.interpretar`, so how the
        // response becomes `Listo`, `NoDisponible` or `Error` is decided there, not in this
        // screen.
        estado = CodigoRegistroLogica.interpretar(apiClient.rpcCrudo("rpc_mi_codigo_de_registro", null))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Mi código para registrar clientes",
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            color = zionTextPrimary,
            textAlign = TextAlign.Center
        )
        Text(
            "El cliente lo escanea al registrarse y queda en tu Master Hub.",
            fontSize = 13.sp,
            color = zionTextSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )

        // Binding `estado` to `e` gives a stable local, which the `is` branches need for smart
        // casts because a delegated `var` cannot be smart-cast.
        when (val e = estado) {
            null -> {
                Spacer(Modifier.height(24.dp))
                CircularProgressIndicator(color = zionCyan)
            }

            is EstadoCodigoRegistro.Listo -> {
                val ctx = LocalContext.current
                // Keyed on `contenidoQr`, so the bitmap is generated once per distinct QR content
                // rather than on every recomposition; `ctx` is not part of the key.
                val bitmap = remember(e.contenidoQr) {
                    // The result can be null, and the check below falls back to a text message
                    // instead of the image in that case.
                    QrDeMarca.generar(ctx, e.contenidoQr)
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = zionCardBg,
                    border = BorderStroke(1.dp, zionCardBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            e.titulo,
                            fontSize = 13.sp,
                            color = zionTextSecondary,
                            textAlign = TextAlign.Center
                        )
                        // The code stays visible in large monospace text with extra spacing even
                        // when the QR fails, since typing it by hand is the fallback.
                        Text(
                            e.codigo,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Black,
                            color = zionTextPrimary,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 4.sp
                        )
                        if (bitmap != null) {
                            // A width of 0.8 with aspect ratio 1 makes a square box, for example
                            // 240 by 240 on a 300-wide card; the QR is drawn on white with 6dp of
                            // padding around it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.8f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.White)
                                    .padding(6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Código QR para registrar clientes",
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        } else {
                            // Only the QR is missing here; the code text above is still shown, so
                            // the message points the client to typing it.
                            Text(
                                "No se pudo dibujar el QR. El cliente puede escribir el código.",
                                fontSize = 12.sp,
                                color = zionAmber,
                                textAlign = TextAlign.Center
                            )
                        }
                        Text(
                            "Si el cliente no puede escanearlo, que escriba el código en «Código de quien te registra».",
                            fontSize = 12.sp,
                            color = zionTextSecondary,
                            textAlign = TextAlign.Center,
                            lineHeight = 16.sp
                        )
                    }
                }
            }

            // Matched by equality rather than `is`, and passes a null action, so this notice has
            // no retry button.
            EstadoCodigoRegistro.NoDisponible -> {
                Aviso(
                    Icons.Default.QrCode2,
                    "Todavía no disponible.",
                    zionTextSecondary,
                    null
                )
            }

            is EstadoCodigoRegistro.Error -> {
                // The trailing lambda becomes `accion`; incrementing `recargar` relaunches the
                // effect above, which resets to the spinner and fetches again.
                Aviso(
                    Icons.Default.QrCode2,
                    e.mensaje,
                    zionAmber
                ) { recargar++ }
            }
        }
    }
}

/**
 * Shared notice card: the icon and the text use the same color, and passing a null `accion` leaves
 * out the retry button entirely.
 */
@Composable
private fun Aviso(
    icono: ImageVector,
    texto: String,
    color: Color,
    accion: (() -> Unit)?
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCardBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The icon gets no content description because the text below carries the message.
            Icon(icono, contentDescription = null, tint = color, modifier = Modifier.size(32.dp))
            Text(
                texto,
                fontSize = 14.sp,
                color = color,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )
            // The button appears only when a callback is given, so callers decide whether a notice
            // can be retried.
            if (accion != null) {
                OutlinedButton(onClick = accion) { Text("Reintentar") }
            }
        }
    }
}
