/*
 * Runs LoginScreen against the test server with a callback that counts successful logins. One test
 * logs in and checks the session. Another triggers, in order, the empty-fields message, the
 * wrong-password message and the no-connection message. The last requests a recovery link and
 * checks the request stored on the server. JUnit builds a new instance for each test, so entradas
 * starts at zero every time.
 */
package com.bravirel.agent.ui.login

import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext<Context>())
    private var entradas = 0

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        // Every test composes the same screen; the counter is the only way to observe onLogin.
        regla.setContent { LoginScreen(ApiClient(sesion), sesion) { entradas++ } }
    }

    private fun escribir(correo: String, clave: String) {
        regla.onNodeWithText("Correo electrónico").performTextInput(correo)
        regla.onNodeWithText("Contraseña").performTextInput(clave)
    }

    /**
     * useUnmergedTree lets the match reach text that sits inside merged nodes such as cards or
     * buttons.
     */
    private fun esperarTexto(texto: String) = regla.esperarQue {
        regla.onAllNodes(hasText(texto, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun entraConCorreoYContrasena() {
        escribir("asesor@zion.test", "Asesor123!")
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
        regla.esperarQue { entradas == 1 }
        assertEquals("asesor@zion.test", sesion.userEmail)
        assertTrue(sesion.isLoggedIn)
    }

    @Test
    fun losCamposVaciosLaClaveMalaYSinConexionDanSuMensaje() {
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
        // The empty-fields message is asserted right after the click, with no wait.
        regla.onNodeWithText("Escribe tu correo y tu contraseña.").assertExists()

        escribir("asesor@zion.test", "otra-clave")
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
        esperarTexto("Correo o contraseña incorrectos.")

        // The fields still hold the wrong password, so this click repeats the same request against
        // a server that is down and must show the connection message.
        ServidorDePrueba.caido(true)
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
        esperarTexto("Sin conexión a internet. Revisa tus datos o el wifi.")
        ServidorDePrueba.caido(false)
        // None of the three attempts reached onLogin, and no session was stored.
        assertEquals(0, entradas)
        assertTrue(!sesion.isLoggedIn)
    }

    @Test
    fun pideElEnlaceParaRecuperarLaContrasena() {
        regla.onNodeWithText("Correo electrónico").performTextInput("asesor@zion.test")
        regla.onNodeWithText("¿Olvidaste tu contraseña?").performScrollTo().performClick()
        regla.onNodeWithText("Enviar enlace").performClick()
        esperarTexto("Se ha enviado un enlace seguro a tu correo")
        // filas returns the table's rows as JSON text; a substring check is enough to find the
        // recovery request carrying this email.
        assertTrue(ServidorDePrueba.filas("recovery_requests").contains("\"email\":\"asesor@zion.test\""))
        regla.onNodeWithText("Entendido").performClick()
        // Entendido closes the recovery dialog, and the send button goes with it.
        regla.onNodeWithText("Enviar enlace").assertDoesNotExist()
    }
}
