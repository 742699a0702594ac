/*
 * Lets a supervisor close their own cash box for a day. The screen loads their closing status and
 * past closings, and CajaSupervisorLogica turns that status into an EstadoCierre. When closing is
 * allowed, the screen shows day chips, two photo slots, the counted amount and a note. Each photo
 * is taken with the system camera into a cache file and processed by capturarFotoCierre, which
 * fills efectivo or planilla and flags the slot being located through ubicandoDe. Sending needs an
 * empty list of missing items and a confirmation. enviar then uploads any photo without a ruta,
 * posts the closing and either clears a rejected photo or shows the result in a dialog.
 */
package com.bravirel.agent.ui.supervisor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CajaSupervisorLogica
import com.bravirel.agent.data.CierresSupervisor
import com.bravirel.agent.data.ErroresDeRed
import com.bravirel.agent.data.EstadoCierre
import com.bravirel.agent.data.FotoCierre
import com.bravirel.agent.data.FotoParaCierre
import com.bravirel.agent.data.MiCierreSupervisor
import com.bravirel.agent.data.ResultadoEnvioCierre
import com.bravirel.agent.ui.comun.SubPantalla
import com.bravirel.agent.ui.supervisor.ComposableSingletonsCierreCajaSupervisorScreen as TextosCierreCaja
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.io.File
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Cierre de la caja del propio supervisor: el día, las dos fotos con lugar (efectivo y planilla),
 * el total contado y una nota. Las fotos se suben al enviar.
 */
@Composable
fun CierreCajaSupervisorScreen(apiClient: ApiClient, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each increment re-runs the LaunchedEffect and reloads both the status and the closing list.
    var recargas by remember { mutableIntStateOf(0) }
    var mi by remember { mutableStateOf<MiCierreSupervisor?>(null) }
    var cierres by remember { mutableStateOf<CierresSupervisor?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Names the photo slot that capturarFotoCierre is still working on. That slot's button is
    // disabled meanwhile.
    val ubicandoDe = remember { mutableStateOf<FotoCierre?>(null) }
    val avisoEfectivo = remember { mutableStateOf<String?>(null) }
    val avisoPlanilla = remember { mutableStateOf<String?>(null) }
    // These two photo slots are MutableState objects rather than delegated vars. That lets
    // capturarFotoCierre and the upload loop in enviar write to them directly.
    val efectivo = remember { mutableStateOf<FotoParaCierre?>(null) }
    val planilla = remember { mutableStateOf<FotoParaCierre?>(null) }
    val errorEnvio = remember { mutableStateOf<String?>(null) }
    // Null until a chip is tapped. While null, the day proposed by CajaSupervisorLogica is used
    // instead.
    var dia by remember { mutableStateOf<String?>(null) }
    var monto by remember { mutableStateOf("") }
    var nota by remember { mutableStateOf("") }
    var confirmar by remember { mutableStateOf(false) }
    var enviando by remember { mutableStateOf(false) }
    var resultado by remember { mutableStateOf<ResultadoEnvioCierre?>(null) }
    // rememberSaveable keeps the pending slot and its target file if the activity is recreated
    // while the camera app is in front. Everything else here uses plain remember and starts over
    // in that case.
    var enCamara by rememberSaveable { mutableStateOf<Pair<FotoCierre, File>?>(null) }

    LaunchedEffect(recargas) {
        // Only a failure to load the status sets error. A failure to load the closing list just
        // leaves cierres null.
        apiClient.fetchMiCierreSupervisor().onSuccess { mi = it; error = null }.onFailure { error = it.message }
        cierres = apiClient.fetchCierresSupervisor().getOrNull()
    }
    val estado = CajaSupervisorLogica.estado(mi)
    // elegido is the day the closing applies to. It is null when the state is not Puede and no
    // chip has been chosen, and the confirmation dialog needs it to be non-null.
    val elegido = dia ?: (estado as? EstadoCierre.Puede)?.let { CajaSupervisorLogica.diaPropuesto(it) }
    // The current instant is read on every recomposition and passed along with fotoMaxHoras and
    // zonaHoraria. The list therefore reflects the time of the last recomposition, not a running
    // clock.
    val faltantes = CajaSupervisorLogica.faltantes(efectivo.value, planilla.value, monto, elegido, Instant.now(), mi?.fotoMaxHoras, mi?.zonaHoraria)

    // The result refers to whatever enCamara holds. If nothing is pending, the callback does
    // nothing.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val (cual, archivo) = enCamara ?: return@rememberLauncherForActivityResult
        // Cleared before processing so a later result cannot be matched to this slot again.
        enCamara = null
        // A cancelled or failed capture deletes the file that was set aside. A successful one
        // hands the file to capturarFotoCierre in a coroutine.
        if (ok) scope.launch {
            capturarFotoCierre(cual, archivo, context, ubicandoDe, avisoEfectivo, avisoPlanilla, efectivo, planilla, errorEnvio)
        } else archivo.delete()
    }
    // Starting a capture first clears the slot's earlier warning. It then records the slot and the
    // file before launching the camera, because the result callback depends on enCamara.
    fun tomar(cual: FotoCierre) {
        (if (cual == FotoCierre.EFECTIVO) avisoEfectivo else avisoPlanilla).value = null
        // The folder is created on every call in case it is missing. Each name is the slot's clave
        // plus the current milliseconds, so retakes do not overwrite each other.
        val archivo = File(File(context.cacheDir, "cierre").apply { mkdirs() }, "${cual.clave}-${System.currentTimeMillis()}.jpg")
        enCamara = cual to archivo
        camara.launch(context.uriDe(archivo))
    }

    // Sube las fotos que aún no tienen ruta y envía el cierre.
    suspend fun enviar(dia: String) {
        // Setting enviando disables the send button until this returns.
        enviando = true
        errorEnvio.value = null
        // Efectivo is handled first, then planilla. A photo that already has a ruta is skipped, so
        // a retry after a partial failure uploads only what is missing.
        for ((cual, foto) in listOf(FotoCierre.EFECTIVO to efectivo, FotoCierre.PLANILLA to planilla)) {
            val f = foto.value ?: break
            // An upload failure shows its message, releases enviando and returns before the
            // closing is posted.
            if (f.ruta == null) apiClient.subirFotoCierre(cual, f.bytes)
                .onSuccess { foto.value = f.copy(ruta = it) }
                .onFailure { errorEnvio.value = it.message; enviando = false; return }
        }
        // An amount that leerMonto cannot parse is sent as 0.0.
        val r = CajaSupervisorLogica.interpretarEnvio(
            apiClient.cerrarCajaSupervisor(dia, CajaSupervisorLogica.leerMonto(monto) ?: 0.0, nota, efectivo.value!!, planilla.value!!),
        )
        enviando = false
        // A rejection that names a photo empties that slot and shows the message as its warning,
        // so the user retakes that photo. Every other result, including a rejection with no photo
        // named, goes to the result dialog.
        if (r is ResultadoEnvioCierre.FotoRechazada && r.foto != null) {
            (if (r.foto == FotoCierre.EFECTIVO) efectivo else planilla).value = null
            (if (r.foto == FotoCierre.EFECTIVO) avisoEfectivo else avisoPlanilla).value = r.mensaje
        } else {
            resultado = r
        }
    }

    // SubPantalla supplies the title and the back action.
    SubPantalla("Cierre de mi caja", onBack) {
        // The form scrolls so that the photo slots, fields and button still fit on short screens.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            error?.let { Text(it, color = ZionRed, fontSize = 13.sp) }
            // A null estado means the status has not loaded. The spinner is hidden once an error
            // is set, so only the error text remains.
            when (estado) {
                null -> if (error == null) CircularProgressIndicator(color = ZionCyan)
                // For a closed day, the screen shows the status of today's closing if it appears
                // in cierres. Otherwise it falls back to a fixed text.
                EstadoCierre.YaCerrado -> Text(
                    CajaSupervisorLogica.cierreDe(cierres, mi?.diaHoy)?.let { CajaSupervisorLogica.estadoDelCierre(it) }
                        ?: "Ya cerraste tu caja de hoy.",
                    color = ZionGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                is EstadoCierre.AunNoEsHora -> Text(CajaSupervisorLogica.textoAunNoEsHora(estado.horaInicio), color = ZionTextSecondary)
                is EstadoCierre.Puede -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is selected when its day equals elegido. Tapping one fixes dia,
                        // which overrides the proposed day.
                        estado.opciones.forEach { o ->
                            FilterChip(o.dia == elegido, { dia = o.dia }, { Text(if (o.esHoy) "Hoy" else CajaSupervisorLogica.dia(o.dia)) })
                        }
                    }
                    // While this slot is being located, its button is disabled and shows a waiting
                    // label.
                    FotoDeCierre("Foto del efectivo", efectivo.value, avisoEfectivo.value, ubicandoDe.value == FotoCierre.EFECTIVO) {
                        tomar(FotoCierre.EFECTIVO)
                    }
                    FotoDeCierre("Foto de la planilla", planilla.value, avisoPlanilla.value, ubicandoDe.value == FotoCierre.PLANILLA) {
                        tomar(FotoCierre.PLANILLA)
                    }
                    OutlinedTextField(
                        monto, { monto = it }, Modifier.fillMaxWidth(),
                        label = TextosCierreCaja.textoTotalContadoEnDolares, placeholder = TextosCierreCaja.textoMontoCero,
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    OutlinedTextField(nota, { nota = it }, Modifier.fillMaxWidth(), label = TextosCierreCaja.textoNotaOpcional)
                    // Each item still missing appears as a bullet. The send button stays disabled
                    // until the list is empty and no send is in flight.
                    faltantes.forEach { Text("• $it", color = ZionTextSecondary, fontSize = 12.sp) }
                    errorEnvio.value?.let { Text(it, color = ZionRed, fontSize = 13.sp) }
                    Button(
                        onClick = { confirmar = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = faltantes.isEmpty() && !enviando,
                        colors = ButtonDefaults.buttonColors(containerColor = ZionGreen),
                        content = TextosCierreCaja.iconoYTextoEnviarCierre,
                    )
                }
            }
        }
    }

    // The confirmation closes itself before starting enviar. The result then arrives either as a
    // photo warning or through the result dialog.
    if (confirmar && elegido != null) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            confirmButton = {
                TextButton({ confirmar = false; scope.launch { enviar(elegido) } }, content = TextosCierreCaja.textoEnviarCierre)
            },
            dismissButton = { TextButton({ confirmar = false }, content = TextosCierreCaja.textoRevisar) },
            text = {
                Text("Cierras tu caja del ${CajaSupervisorLogica.dia(elegido)} con " +
                    "${CajaSupervisorLogica.montoUsd(CajaSupervisorLogica.leerMonto(monto))} contados.")
            },
        )
    }
    // Only a Cerrado result leaves the screen, and it does so when the dialog's button is pressed.
    // Dismissing the dialog any other way, or any other result, keeps the form as it is.
    resultado?.let { r ->
        val cerrado = r is ResultadoEnvioCierre.Cerrado
        AlertDialog(
            onDismissRequest = { resultado = null },
            confirmButton = {
                TextButton(
                    { resultado = null; if (cerrado) onBack() },
                    content = if (cerrado) TextosCierreCaja.textoEntendido else TextosCierreCaja.textoCerrar,
                )
            },
            text = { Text(textoDelEnvio(r)) },
        )
    }
}

/**
 * One photo slot. The title turns green with a check once a photo is held, and the button label
 * moves between take, locating and take again.
 */
@Composable
private fun FotoDeCierre(titulo: String, foto: FotoParaCierre?, aviso: String?, ubicando: Boolean, onTomar: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, Modifier.weight(1f), color = if (foto != null) ZionGreen else ZionTextPrimary, fontWeight = FontWeight.Bold)
            if (foto != null) Icon(Icons.Default.CheckCircle, null, tint = ZionGreen)
        }
        OutlinedButton(onClick = onTomar, enabled = !ubicando) {
            Icon(Icons.Default.PhotoCamera, null, tint = ZionCyan)
            Spacer(Modifier.width(8.dp))
            Text(if (ubicando) "Ubicando la foto…" else if (foto == null) "Tomar la foto" else "Tomarla otra vez", color = ZionCyan)
        }
        aviso?.let { Text(it, color = ZionAmber, fontSize = 12.sp) }
    }
}

/**
 * Maps each send result to the text shown in the result dialog. Most results carry their own
 * server message.
 */
private fun textoDelEnvio(r: ResultadoEnvioCierre): String = when (r) {
    is ResultadoEnvioCierre.Cerrado -> "Caja cerrada. Queda a la espera de la confirmación del socio."
    is ResultadoEnvioCierre.YaCerrado -> r.mensaje
    is ResultadoEnvioCierre.Rechazado -> r.mensaje
    is ResultadoEnvioCierre.Falla -> r.mensaje
    is ResultadoEnvioCierre.FotoRechazada -> r.mensaje
    ResultadoEnvioCierre.SinConexion -> ErroresDeRed.SIN_CONEXION
    // An expired session reuses the upload-error wording for HTTP 401 with an empty body.
    ResultadoEnvioCierre.SesionVencida -> CajaSupervisorLogica.mensajeSubida(401, "")
    ResultadoEnvioCierre.FaltaActualizacion -> "Actualiza la aplicación para cerrar tu caja."
}
