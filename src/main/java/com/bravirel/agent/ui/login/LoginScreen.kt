/*
 * Signs the user in with email and password or, when the phone supports biometrics and credentials
 * are stored, with a fingerprint that passes the stored refresh value to loginConHuella. Both
 * paths go through entrar, which runs the suspend attempt and calls onLoginSuccess on success. On
 * failure it sends a SinConexionException to a dialog and any other error to inline text. A
 * successful password login on a biometric-capable phone saves the email for the next fingerprint
 * sign-in. Two flags open the password-recovery and application modals on top of the screen.
 */
package com.bravirel.agent.ui.login

import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.fragment.app.FragmentActivity
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.BiometricHelper
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.SinConexionException
import com.bravirel.agent.data.SystemUserProfile
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.comun.MarcaZion
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.comun.zionAreaSegura
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.launch

/**
 * Entrada a la app: correo y contraseña, o la huella si quedó activada en este teléfono.
 * Desde aquí se pide también el enlace para recuperar la contraseña y se abre la postulación.
 */
@Composable
fun LoginScreen(apiClient: ApiClient, sessionManager: SessionManager, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // La huella necesita la FragmentActivity que aloja la pantalla (MainActivity).
    val actividad = remember(context) {
        // Walks the ContextWrapper chain through baseContext until a FragmentActivity turns up.
        // The sequence ends when a context is not a wrapper, so a non-activity chain yields null.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<FragmentActivity>().firstOrNull()
    }
    // This is false whenever no activity was found, so the fingerprint path is never offered
    // without one.
    val puedeHuella = remember(actividad) { actividad != null && BiometricHelper.canAuthenticate(actividad) }

    // The email field is prefilled with the email saved for the fingerprint, or left empty when
    // there is none.
    var email by remember { mutableStateOf(sessionManager.getBiometricEmail().orEmpty()) }
    var password by remember { mutableStateOf("") }
    var entrando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sinConexion by remember { mutableStateOf<String?>(null) }
    // The fingerprint button needs both device support and stored credentials. Failures
    // re-evaluate this flag.
    var conHuella by remember { mutableStateOf(puedeHuella && sessionManager.hasBiometricCredentials()) }
    var recuperar by remember { mutableStateOf(false) }
    var postular by remember { mutableStateOf(false) }

    // entrar is the only place that sets entrando, which disables both sign-in buttons until the
    // attempt finishes.
    fun entrar(intento: suspend () -> Result<SystemUserProfile>) {
        entrando = true
        error = null
        scope.launch {
            intento().fold(
                onSuccess = { onLoginSuccess() },
                onFailure = { e ->
                    if (e is SinConexionException) sinConexion = e.message else error = e.message
                    // Un refresh rechazado ya olvidó la huella (loginConHuella).
                    conHuella = puedeHuella && sessionManager.hasBiometricCredentials()
                }
            )
            // This runs after onSuccess as well, so the buttons are re-enabled even after
            // onLoginSuccess has been called.
            entrando = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = ZionDarkBg) {
        // Vertical scrolling keeps the whole form reachable on short screens or with the keyboard
        // open.
        Column(
            modifier = Modifier.fillMaxSize().zionAreaSegura()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MarcaZion()
            Spacer(Modifier.height(8.dp))
            Text("Entra con tu cuenta de asesor o supervisor", color = ZionTextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))

            if (conHuella) {
                // actividad!! holds here because conHuella can only be true when puedeHuella is
                // true, and that requires a non-null activity.
                OutlinedButton(
                    onClick = {
                        BiometricHelper.authenticate(
                            actividad!!,
                            onSuccess = {
                                entrar { apiClient.loginConHuella(sessionManager.getBiometricRefresh().orEmpty()) }
                            },
                            onError = { error = it }
                        )
                    },
                    enabled = !entrando,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = ComposableSingletonsLoginScreen.iconoYTextoIngresarConHuella
                )
                Spacer(Modifier.height(16.dp))
            }

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = ComposableSingletonsLoginScreen.textoCorreoElectronico,
                leadingIcon = ComposableSingletonsLoginScreen.iconoCorreo,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = ComposableSingletonsLoginScreen.textoContrasena,
                leadingIcon = ComposableSingletonsLoginScreen.iconoContrasena,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
            TextButton(
                onClick = { recuperar = true },
                modifier = Modifier.align(Alignment.End),
                content = ComposableSingletonsLoginScreen.textoOlvidasteTuContrasena
            )

            error?.let {
                Text(it, color = ZionRed, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
            }

            // Blank fields are rejected locally with a message and never reach the network.
            Button(
                onClick = {
                    if (email.isBlank() || password.isBlank()) {
                        error = "Escribe tu correo y tu contraseña."
                    } else {
                        // The email is copied into a val, so the address sent to login and the one
                        // saved afterwards come from the same value.
                        val correo = email
                        entrar {
                            // onSuccess runs before entrar's fold, so credentials are saved before
                            // onLoginSuccess. Login gets the email as typed, while the saved copy
                            // is trimmed of surrounding spaces.
                            apiClient.login(correo, password).onSuccess {
                                // Con huella en el teléfono, la próxima entrada puede ser con ella.
                                if (puedeHuella) sessionManager.saveBiometricCredentials(correo.trim())
                            }
                        }
                    }
                },
                enabled = !entrando,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan, contentColor = ZionDarkBg)
            ) {
                // The label follows entrando, so it reads "Entrando…" for either the password or
                // the fingerprint path.
                Text(if (entrando) "Entrando…" else "Entrar", fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(20.dp))
            TextButton(onClick = { postular = true }, content = ComposableSingletonsLoginScreen.textoPostulateAqui)
        }
    }

    // Lack of connection gets its own dialog instead of the inline error. Both dismissing and
    // confirming clear it.
    sinConexion?.let {
        ZionAlertDialog(
            onDismissRequest = { sinConexion = null },
            confirmButton = { TextButton(onClick = { sinConexion = null }) { Text("Entendido", color = ZionCyan) } },
            title = { Text("Sin conexión", color = ZionTextPrimary) },
            text = { Text(it) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
    // The recovery modal receives whatever email is currently typed.
    if (recuperar) RecuperarPasswordModal(apiClient, email, onDismiss = { recuperar = false })
    if (postular) PostulacionModal(apiClient, onDismiss = { postular = false })
}
