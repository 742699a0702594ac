/*
 * Shows an application form in a dialog. It loads countries from the server with a local fallback,
 * lets the user pick a country or have a validated invitation code decide it, and collects
 * personal fields and five document photos for enviarPostulacion. Form values live in MutableState
 * holders so Campo, the photo checks and enviarPostulacion can read and write them directly. The
 * final country, document type and readiness are recomputed from that state on every
 * recomposition. Once successMessage is set, the form collapses to that message and one button.
 * The DisposableEffect hands its dispose step to VaciarExpedienteOnDispose with the context.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.DocumentoKyc
import com.bravirel.agent.data.PaisPostulacion
import com.bravirel.agent.data.PaisesPostulacion
import com.bravirel.agent.data.ValidacionCodigo
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.comun.lugarDelEncabezado
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.launch

/**
 * Postulación de un asesor o supervisor: país, código de invitación (o ninguno), datos
 * personales y las cinco fotos del expediente, revisadas en el teléfono antes de enviarlas.
 */
@Composable
fun PostulacionModal(apiClient: ApiClient, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays empty until the country load finishes.
    var mundo by remember { mutableStateOf(emptyList<PaisPostulacion>()) }
    var cargandoPaises by remember { mutableStateOf(true) }
    var elegido by remember { mutableStateOf<PaisPostulacion?>(null) }
    // null means the code was never checked, or was edited after its last check.
    var validacion by remember { mutableStateOf<ValidacionCodigo?>(null) }
    var validando by remember { mutableStateOf(false) }

    // Holders instead of delegated vars, because Campo and the helpers receive the holder and
    // write into it.
    val busqueda = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val cedula = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val zona = remember { mutableStateOf("") }
    val sinCodigo = remember { mutableStateOf(false) }
    val codigoInvitacion = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val direccion = remember { mutableStateOf("") }
    val contactoNombre = remember { mutableStateOf("") }
    val contactoTelefono = remember { mutableStateOf("") }
    // Photos are kept in memory as byte arrays. null means that document has not been captured.
    val docFrente = remember { mutableStateOf<ByteArray?>(null) }
    val docReverso = remember { mutableStateOf<ByteArray?>(null) }
    val selfieKyc = remember { mutableStateOf<ByteArray?>(null) }
    val reciboServicios = remember { mutableStateOf<ByteArray?>(null) }
    val fotoPerfil = remember { mutableStateOf<ByteArray?>(null) }
    val leyendoFrente = remember { mutableStateOf(false) }
    val leidosFrente = remember { mutableStateOf(emptyList<String>()) }
    val revisandoSelfie = remember { mutableStateOf(false) }
    // Pairs a message with a validity flag. An empty message means nothing is shown under the
    // capture.
    val estadoSelfie = remember { mutableStateOf("" to false) }
    val revisandoPerfil = remember { mutableStateOf(false) }
    val estadoPerfil = remember { mutableStateOf("" to false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // Runs once when the dialog enters composition. A null server answer falls back to the local
    // options, and loading ends in both cases.
    LaunchedEffect(Unit) {
        mundo = apiClient.paisesParaPostular() ?: PaisesPostulacion.opciones()
        cargandoPaises = false
    }
    DisposableEffect(Unit) { VaciarExpedienteOnDispose(context) }

    // El país de la franquicia del código manda sobre el elegido.
    val paisFinal = PaisesPostulacion.paisElegido(validacion?.pais, elegido?.codigo)
    // The document is looked up for the final country in the loaded list. When that country is
    // missing, the chosen country's document is used. For example, if a valid code points to a
    // listed country other than the chosen one, that country's document is taken.
    val documento = mundo.firstOrNull { it.codigo == paisFinal }?.documento ?: elegido?.documento
    val corto = PaisesPostulacion.documentoCorto(documento)
    val articulo = PaisesPostulacion.articuloDocumento(documento)
    // Readiness needs a country, either "no code" or a valid code, a valid number, and non-blank
    // name, phone, email and password. Zone, address, contacts and photos are not checked here.
    val listo = paisFinal != null && (sinCodigo.value || validacion?.valido == true) &&
        nombre.value.isNotBlank() && PaisesPostulacion.numeroValido(cedula.value) &&
        telefono.value.isNotBlank() && email.value.isNotBlank() && password.value.isNotBlank()

    // Outside dismissal is ignored while a submission is running.
    ZionDialogo(onDismissRequest = { if (!isSubmitting.value) onDismiss() }) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.95f),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(18.dp).verticalScroll(rememberScrollState())) {
                Text("Postúlate como asesor o supervisor", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onBackground)

                if (successMessage.value.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(successMessage.value, color = ZionGreen, fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan)) {
                        Text("Entendido", color = ZionDarkBg, fontWeight = FontWeight.Bold)
                    }
                    // return@Column stops drawing the rest of the form, leaving only the success
                    // message and its button.
                    return@Column
                }

                Titulo("¿En qué país vas a trabajar?")
                val pais = elegido
                // Without a chosen country the search and list are shown. With one chosen, a
                // single row offers "Cambiar", which clears the choice and brings the search back.
                if (pais == null) {
                    Campo(busqueda, "Busca tu país")
                    Spacer(Modifier.height(6.dp))
                    // The list shows the loaded countries filtered by the search text. Picking one
                    // sets elegido.
                    SelectorPais(cargandoPaises, PaisesPostulacion.filtrar(mundo, busqueda.value)) { elegido = it }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${pais.bandera} ${pais.nombre}", fontSize = 14.sp, modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface)
                        TextButton(onClick = { elegido = null }) { Text("Cambiar", color = ZionCyan) }
                    }
                }

                Titulo("Código de invitación")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = sinCodigo.value, onCheckedChange = { sinCodigo.value = it })
                    Text("No tengo código", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                if (!sinCodigo.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any edit clears validacion, so a result for an older code never counts.
                        // Readiness then stays false until the new code is checked.
                        Campo(codigoInvitacion, "Código que te dieron", Modifier.weight(1f)) { validacion = null }
                        TextButton(
                            onClick = {
                                validando = true
                                val revisado = codigoInvitacion.value
                                scope.launch {
                                    // A failed call becomes a ValidacionCodigo carrying only the
                                    // error message, so the outcome is displayed either way.
                                    val resultado = apiClient.validarCodigoInvitacion(revisado).getOrElse {
                                        ValidacionCodigo(mensaje = it.message)
                                    }
                                    // The result is applied only if the field still holds the
                                    // checked code. If the user typed in the meantime, the answer
                                    // is dropped, while validando is reset regardless.
                                    if (codigoInvitacion.value == revisado) validacion = resultado
                                    validando = false
                                }
                            },
                            enabled = codigoInvitacion.value.isNotBlank() && !validando
                        ) { Text(if (validando) "Revisando…" else "Revisar", color = ZionCyan) }
                    }
                    validacion?.let { v ->
                        Text(
                            if (v.valido) "✓ " + lugarDelEncabezado(v.franquicia, v.ciudad)
                            else v.mensaje ?: "Ese código no sirve.",
                            color = if (v.valido) ZionGreen else ZionRed, fontSize = 12.sp
                        )
                    }
                }

                Titulo("Tus datos")
                Campo(nombre, "Nombre completo")
                // The label for the number field depends on the country's document type.
                Campo(cedula, PaisesPostulacion.numeroDe(documento))
                Campo(telefono, "Teléfono", teclado = KeyboardType.Phone)
                Campo(zona, "Zona o barrio donde vives")
                Campo(direccion, "Dirección")
                Campo(contactoNombre, "Contacto de emergencia")
                Campo(contactoTelefono, "Teléfono del contacto", teclado = KeyboardType.Phone)
                Campo(email, "Correo electrónico", teclado = KeyboardType.Email)
                Campo(password, "Contraseña", teclado = KeyboardType.Password)

                Titulo("Tus documentos")
                // The front photo is stored at once, then passed with the number field's holder to
                // leerFrenteCedula.
                CapturaDocumento(
                    "$corto: frente", "Que se lean los números.", docFrente.value,
                    { docFrente.value = it; scope.launch { leerFrenteCedula(it, leyendoFrente, leidosFrente, cedula) } },
                    DocumentoKyc.CEDULA_FRENTE, revisando = leyendoFrente.value
                )
                Spacer(Modifier.height(12.dp))
                // The back photo and the receipt are stored directly with no check.
                CapturaDocumento("$corto: reverso", "La otra cara, completa.", docReverso.value,
                    { docReverso.value = it }, DocumentoKyc.CEDULA_REVERSO)
                Spacer(Modifier.height(12.dp))
                // Unlike the front, the selfie bytes are not stored here. verificarSelfieCara
                // receives the selfieKyc holder and the status holders.
                CapturaDocumento(
                    "Selfie con $articulo", "Tu cara y el documento a la vista.", selfieKyc.value,
                    { scope.launch { verificarSelfieCara(it, revisandoSelfie, cedula, selfieKyc, estadoSelfie) } },
                    DocumentoKyc.SELFIE, mensaje = estadoSelfie.value.first.ifEmpty { null },
                    esValida = estadoSelfie.value.second, revisando = revisandoSelfie.value
                )
                Spacer(Modifier.height(12.dp))
                // The profile photo goes to buscarCaraPerfil together with its holder in the same
                // way, rather than being assigned directly.
                CapturaDocumento(
                    "Foto de perfil", "Solo tu cara, de frente: la de tu credencial.", fotoPerfil.value,
                    { scope.launch { buscarCaraPerfil(it, revisandoPerfil, fotoPerfil, estadoPerfil) } },
                    DocumentoKyc.PERFIL, mensaje = estadoPerfil.value.first.ifEmpty { null },
                    esValida = estadoPerfil.value.second, revisando = revisandoPerfil.value
                )
                Spacer(Modifier.height(12.dp))
                CapturaDocumento("Recibo de un servicio", "Luz, agua o teléfono, con tu dirección.",
                    reciboServicios.value, { reciboServicios.value = it }, DocumentoKyc.RECIBO)

                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = ZionRed, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
                }
                Spacer(Modifier.height(14.dp))
                // paisFinal!! holds because the button is enabled only when listo is true, and
                // listo requires a non-null paisFinal. isSubmitting is set before launching.
                Button(
                    onClick = {
                        isSubmitting.value = true
                        errorMessage.value = ""
                        scope.launch {
                            // enviarPostulacion receives every field holder plus isSubmitting,
                            // successMessage and errorMessage to report its outcome through.
                            enviarPostulacion(
                                apiClient, paisFinal!!, nombre, cedula, telefono, zona, sinCodigo,
                                codigoInvitacion, email, password, direccion, contactoNombre,
                                contactoTelefono, docFrente, docReverso, selfieKyc, reciboServicios,
                                fotoPerfil, isSubmitting, context, successMessage, errorMessage
                            )
                        }
                    },
                    enabled = listo && !isSubmitting.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan)
                ) {
                    Text(if (isSubmitting.value) "Enviando…" else "Enviar postulación",
                        color = ZionDarkBg, fontWeight = FontWeight.Bold)
                }
                // Cancel is disabled while sending, like outside dismissal.
                TextButton(onClick = onDismiss, enabled = !isSubmitting.value, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancelar", color = ZionTextSecondary)
                }
            }
        }
    }
}

/**
 * Section heading in amber with extra top spacing to separate the form's parts.
 */
@Composable
private fun Titulo(texto: String) {
    Text(texto, fontSize = 12.sp, color = ZionAmber, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}

/**
 * Writes each change into the holder first, then calls alCambiar. The password keyboard type also
 * masks the text.
 */
@Composable
private fun Campo(
    valor: MutableState<String>,
    etiqueta: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    teclado: KeyboardType = KeyboardType.Text,
    alCambiar: (String) -> Unit = {}
) {
    OutlinedTextField(
        value = valor.value,
        onValueChange = { valor.value = it; alCambiar(it) },
        label = { Text(etiqueta) },
        singleLine = true,
        visualTransformation = if (teclado == KeyboardType.Password) PasswordVisualTransformation()
            else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        shape = RoundedCornerShape(10.dp),
        modifier = modifier.padding(bottom = 6.dp)
    )
}
