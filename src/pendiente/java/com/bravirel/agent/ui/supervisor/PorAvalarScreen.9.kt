package com.bravirel.agent.ui.supervisor

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Support dialog of the supervisor screen: it loads the support image for a guarantee and
// shows the image, an error text or a progress row, with the dialog's title and buttons.
// soporteConfirmButton, setSoporteImagen and setSoporteFallo are declared elsewhere in this file.

@Composable
private fun SoporteDialog(
    client: ApiClient,
    avalar: GraciaPorAvalar,
    function: () -> Unit,
) {
    // Keyed by the guarantee id, so switching guarantees clears the old image and error and the
    // dialog shows progress again.
    val imagen = remember(avalar.id) { mutableStateOf<ImageBitmap?>(null) }
    val fallo = remember(avalar.id) { mutableStateOf<String?>(null) }
    // Rebuilt when imagen and fallo are recreated for a new id, so the block never writes into
    // state that belongs to an earlier guarantee.
    val loader = remember(client, avalar, imagen, fallo) {
        val block: suspend CoroutineScope.() -> Unit = {
            val s = "No se pudo abrir el soporte desde la app. Ábrelo en la Torre."
            val result = client.descargarSoporteGracia(avalar.soporte)
            val error = result.exceptionOrNull()
            if (error != null) {
                // Exceptions without a message fall back to the generic text, so fallo is never
                // left null after a failure.
                setSoporteFallo(fallo, error.message ?: s)
            } else {
                // Cannot throw here, because the failure case was handled above.
                val bs = result.getOrThrow()
                // Decoding runs off the main thread
                val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bs, 0, bs.size) }
                // decodeByteArray returns null when the bytes are not a decodable image. That case
                // gets the same message as a failed download.
                if (bitmap != null) {
                    setSoporteImagen(imagen, bitmap.asImageBitmap())
                } else {
                    setSoporteFallo(fallo, "No se pudo abrir el soporte desde la app. Ábrelo en la Torre.")
                }
            }
        }
        block
    }
    // With one key, the loader is passed as the effect's block. It reruns only when the guarantee
    // id changes, which cancels any download still running for the previous one.
    LaunchedEffect(avalar.id, loader)
    AlertDialog(
        onDismissRequest = function,
        confirmButton = { soporteConfirmButton(function) },
        title = { soporteTitle(avalar) },
        text = { soporteBody(imagen, fallo) },
        containerColor = ZionCardBg,
    )
}

private fun soporteImagenValue(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun soporteFalloValue(state: MutableState<String?>): String? {
    return state.value
}

@Composable
private fun soporteTitle(avalar: GraciaPorAvalar) {
    val cliente = avalar.cliente
    // With no client name, the title reads "Soporte de la solicitud".
    Text(text = "Soporte de " + (cliente ?: "la solicitud"), color = ZionTextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
private fun soporteBody(imagen: MutableState<ImageBitmap?>, fallo: MutableState<String?>) {
    // Scrolls so that a tall image or long message stays reachable inside the dialog.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val bitmap = soporteImagenValue(imagen)
        val mensaje = soporteFalloValue(fallo)
        // The image takes precedence over the error. When both are null, the download is still
        // pending.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Soporte de la solicitud",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
        } else if (mensaje != null) {
            Text(text = mensaje, color = ZionAmber, fontSize = 13.sp, lineHeight = 18.sp)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ZionCyan, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(10.dp))
                Text(text = "Abriendo el soporte…", color = ZionTextSecondary, fontSize = 13.sp)
            }
        }
    }
}
