/*
 * Shows a dialog where the user enters a registered email and asks the server, through
 * solicitarRecuperacionClave on the ApiClient, to send a password-reset link. Four remembered
 * values drive it: the edited email, the enviando flag for a request in flight, the success text
 * enviado, and the error text. The send button launches the request in a coroutine tied to this
 * composable. Success replaces the form with the returned message and an acknowledge button, and
 * failure shows the message under the field. While a request runs, both the outside dismissal and
 * the close icon are disabled.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.solicitarRecuperacionClave
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.launch

/** Pide al servidor el enlace para restablecer la contraseña del correo registrado. */
@Composable
fun RecuperarPasswordModal(apiClient: ApiClient, emailInicial: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from emailInicial. Because remember has no key, a later change to emailInicial
    // does not overwrite what the user has typed while the dialog stays composed.
    var email by remember { mutableStateOf(emailInicial) }
    var enviando by remember { mutableStateOf(false) }
    var enviado by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // A dismiss request is ignored while enviando is true, so tapping outside cannot close the
    // dialog in the middle of a send.
    ZionDialogo(onDismissRequest = { if (!enviando) onDismiss() }) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Recuperar contraseña", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, enabled = !enviando,
                        content = ComposableSingletonsRecuperarPasswordModal.iconoCerrar)
                }
                Spacer(Modifier.height(8.dp))
                // Copied into a local val so the null check smart-casts it to String. A
                // property-delegated var cannot be smart-cast.
                val mensaje = enviado
                if (mensaje != null) {
                    Text(mensaje, color = ZionGreen, fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                        content = ComposableSingletonsRecuperarPasswordModal.textoEntendido
                    )
                } else {
                    Text("Te mandamos un enlace a tu correo para que elijas una contraseña nueva.",
                        color = ZionTextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = ComposableSingletonsRecuperarPasswordModal.textoCorreoElectronicoRegistrado,
                        leadingIcon = ComposableSingletonsRecuperarPasswordModal.iconoCorreo,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shows only the last failure's text. It is cleared when the next attempt
                    // starts.
                    error?.let {
                        Text(it, color = ZionRed, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    // enviando is set before the coroutine launches, so the button disables on the
                    // same frame and a double tap cannot start a second request.
                    Button(
                        onClick = {
                            enviando = true
                            error = null
                            scope.launch {
                                // On success the returned String is shown as is. On failure the
                                // throwable's message becomes the error text, and a null message
                                // leaves error null, so no red line appears.
                                apiClient.solicitarRecuperacionClave(email).fold(
                                    onSuccess = { enviado = it },
                                    onFailure = { error = it.message }
                                )
                                // This runs after either outcome of fold and re-enables the send
                                // button and the close controls. On success, enviado is already
                                // set, so the form is gone by then.
                                enviando = false
                            }
                        },
                        enabled = email.isNotBlank() && !enviando,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan)
                    ) {
                        // The label follows enviando, giving visible feedback while the request is
                        // in flight.
                        Text(if (enviando) "Enviando…" else "Enviar enlace", color = ZionDarkBg, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
