/*
 * Shows a dialog where the adviser photographs a phone's IMEI screen, sees the numbers read from
 * that photo in editable fields, and sends them with the location and the uploaded photo. The
 * camera writes into a cache file whose path is kept in saveable state. A coroutine then passes
 * that photo's URI, together with the states the fields read from, to leerFotoImei. enviar uploads
 * the photo first and calls the verification only after the upload succeeds. Once a result
 * arrives, the form is replaced by the result message and the confirm button is removed.
 */
package com.bravirel.agent.ui.imei

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.EquipoSinVerificar
import com.bravirel.agent.data.LectorImei
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.ResultadoVerificacionImei
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Archivo nuevo en cache/imei para la foto de la cámara. */
private fun fotoParaCamara(context: Context) =
    File(File(context.cacheDir, "imei").apply { mkdirs() }, "imei_${System.currentTimeMillis()}.jpg")

/** La URI del archivo por el FileProvider propio, para la cámara y el lector. */
private fun Context.uriDe(archivo: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", archivo)

/**
 * Verificar en campo el IMEI de un equipo: foto de la pantalla del teléfono (*#06#), los números
 * que se leen de ella (o escritos a mano) y la ubicación; la foto queda como prueba.
 */
@Composable
fun VerificarImeiDialog(equipo: EquipoSinVerificar, apiClient: ApiClient, onCerrar: () -> Unit, onHecho: () -> Unit) {
    // The context serves the cache directory, the FileProvider URI, the location lookup and the
    // photo reading.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState holders rather than delegated vars because leerFotoImei
    // receives and updates the holders themselves.
    val imei1 = remember { mutableStateOf("") }
    val imei2 = remember { mutableStateOf("") }
    val soloUno = remember { mutableStateOf(false) }
    val leidos = remember { mutableStateOf<List<String>>(emptyList()) }
    val avisoLectura = remember { mutableStateOf("") }
    val leyendo = remember { mutableStateOf(false) }
    var nota by remember { mutableStateOf("") }
    // Set only after a successful capture. It enables the confirm button and is the file that gets
    // uploaded.
    var foto by remember { mutableStateOf<File?>(null) }
    // rememberSaveable keeps the requested file across activity recreation while the camera app is
    // in front, so the result callback still knows where the image was written.
    var fotoPedida by rememberSaveable { mutableStateOf<File?>(null) }
    var enviando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var resultado by remember { mutableStateOf<ResultadoVerificacionImei?>(null) }

    // TakePicture reports true only when the camera wrote to the given URI. On cancel nothing
    // changes, so an earlier photo stays in place.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val archivo = fotoPedida
        if (ok && archivo != null) {
            foto = archivo
            // Setting leyendo before launching disables the confirm button right away, because its
            // enabled check includes !leyendo.
            leyendo.value = true
            scope.launch { leerFotoImei(context, context.uriDe(archivo), leidos, avisoLectura, imei1, imei2, soloUno, leyendo) }
        }
    }

    // Clearing error on each attempt means only the latest failure is shown.
    fun enviar() {
        // While enviando is true, the confirm button, the dismiss button and outside dismissal are
        // all blocked.
        enviando = true
        error = null
        scope.launch {
            // The location may be null, in which case latitude and longitude go out as null.
            val loc = LocationHelper.getLastKnownLocation(context)
            // The file is read on the IO dispatcher. With no photo, bytes and fotoPath stay null
            // and the upload is skipped.
            val bytes = foto?.let { f -> withContext(Dispatchers.IO) { f.readBytes() } }
            val fotoPath = bytes?.let { b ->
                apiClient.subirFotoImei(equipo.deviceId, b).getOrElse { e ->
                    error = e.message ?: "No se pudo subir la foto"
                    enviando = false
                    // return@launch skips the verification, so enviando has to be reset here
                    // rather than at the end.
                    return@launch
                }
            }
            // Only IMEI 1 is trimmed into a local, because it is used twice: once for sending and
            // once for the captura check.
            val uno = imei1.value.trim()
            // The second IMEI is sent only when soloUno is off and the field is non-empty. With
            // soloUno on, a value left in the hidden field becomes null.
            apiClient.verificarImeiEnCampo(
                equipo.deviceId, uno, imei2.value.trim().takeIf { !soloUno.value && it.isNotEmpty() },
                nota.trim().takeIf { it.isNotEmpty() }, soloUno.value, fotoPath, loc?.latitude, loc?.longitude,
                captura = if (uno in leidos.value) "foto" else "manual",
            ).fold(
                onSuccess = { resultado = it; onHecho() },
                onFailure = { error = it.message ?: "No se pudo verificar el IMEI" },
            )
            // This runs after either fold branch, so the buttons are re-enabled on both success
            // and failure.
            enviando = false
        }
    }

    ZionAlertDialog(
        onDismissRequest = { if (!enviando) onCerrar() },
        title = {
            Column {
                Text("Verificar IMEI", fontWeight = FontWeight.Bold)
                // listOfNotNull drops a missing equipo or cliente, so with only one of them
                // present no separator appears.
                Text(listOfNotNull(equipo.equipo, equipo.cliente).joinToString(" · "), fontSize = 13.sp, color = ZionCyan)
            }
        },
        text = {
            val r = resultado
            if (r != null) {
                // A response with success false is still shown, but in amber, with the server
                // message or the default text.
                Text(r.mensaje ?: "IMEI verificado", color = if (r.success) ZionGreen else ZionAmber, fontSize = 14.sp)
            } else Column {
                // Each tap creates a new timestamped file. fotoPedida is assigned before launching
                // so the result callback can find it.
                OutlinedButton(onClick = { fotoParaCamara(context).also { fotoPedida = it; camara.launch(context.uriDe(it)) } }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (foto == null) "Tomar foto de la pantalla (*#06#)" else "Tomar otra foto")
                }
                if (leyendo.value) Text("Leyendo la foto…", fontSize = 12.sp)
                if (avisoLectura.value.isNotEmpty()) Text(avisoLectura.value, fontSize = 12.sp, color = ZionAmber)
                OutlinedTextField(
                    value = imei1.value, onValueChange = { imei1.value = it }, label = { Text("IMEI 1") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Hiding IMEI 2 does not clear its value. That is why enviar checks soloUno again.
                if (!soloUno.value) {
                    OutlinedTextField(
                        value = imei2.value, onValueChange = { imei2.value = it }, label = { Text("IMEI 2") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = soloUno.value, onCheckedChange = { soloUno.value = it })
                    Text("El teléfono tiene un solo IMEI", fontSize = 13.sp)
                }
                OutlinedTextField(
                    value = nota, onValueChange = { nota = it },
                    label = ComposableSingletonsVerificarImei.textoQueMuestraLaPantalla,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, fontSize = 12.sp, color = ZionRed) }
            }
        },
        confirmButton = {
            if (resultado == null) {
                // Confirming requires no send or read in progress, a photo taken, and an IMEI 1
                // that passes LectorImei.esValido. IMEI 2 is not validated here.
                Button(
                    onClick = { enviar() },
                    enabled = !enviando && !leyendo.value && foto != null && LectorImei.esValido(imei1.value.trim()),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = ComposableSingletonsVerificarImei.textoListo,
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCerrar, enabled = !enviando,
                content = if (resultado == null) ComposableSingletonsVerificarImei.textoCancelar
                else ComposableSingletonsVerificarImei.textoCerrar,
            )
        },
        containerColor = ZionCardBg,
    )
}
