/*
 * Checks fingerprint login on a FragmentActivity host. A password login turns fingerprint login
 * on, a later prompt logs in again, and once the server rejects the refresh the stored credentials
 * are forgotten and the button disappears. The shadow BiometricManager is told that authentication
 * is possible, and ShadowBiometricPrompt completes each prompt with success. key(vez) recreates
 * LoginScreen after each clearSession so it reads the session state again.
 */
package com.bravirel.agent.ui.login

import com.bravirel.agent.esperarQue
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class HuellaTest {
    private val regla = createAndroidComposeRule<FragmentActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** MainActivity es una FragmentActivity; la de prueba se registra antes de abrirla. */
    @get:Rule val cadena: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(ctx.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = FragmentActivity::class.java.name; packageName = ctx.packageName })
        }
    }).around(regla)

    /** La huella queda activa al entrar con la clave; al volver se entra con ella, y un refresh rechazado la olvida. */
    @Test
    fun entraConLaHuellaYLaOlvidaSiElServidorRechazaElRefresh() {
        ServidorDePrueba.preparar()
        // Lets LoginScreen find biometric authentication available on this device.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val sesion = SessionManager(ctx)
        var vez by mutableIntStateOf(0)
        var entradas = 0
        // onLogin only counts entries; every composition builds its ApiClient over the same
        // SessionManager.
        regla.setContent { key(vez) { LoginScreen(ApiClient(sesion), sesion) { entradas++ } } }

        // Before any password login there is no fingerprint option.
        regla.onNodeWithText("Ingresar con huella").assertDoesNotExist()
        regla.onNodeWithText("Correo electrónico").performTextInput("asesor@zion.test")
        regla.onNodeWithText("Contraseña").performTextInput("Asesor123!")
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
        regla.esperarQue { entradas == 1 }
        // The password login alone turned fingerprint login on.
        assertTrue(sesion.isBiometricEnabled)

        fun conHuella() {
            sesion.clearSession()   // "Cerrar sesión" de MainActivity
            // Incrementing vez recomposes a fresh LoginScreen after the session is cleared.
            vez++
            regla.onNodeWithText("Ingresar con huella").performClick()
            regla.waitForIdle()
            // Completes the shown biometric prompt as if a finger had been accepted.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            regla.waitForIdle()   // el aviso del prompt llega por el Looper principal
        }
        conHuella()
        regla.esperarQue { entradas == 2 }
        assertEquals("asesor@zion.test", sesion.userEmail)

        // The sessions are expired on the server, so the stored refresh token is rejected on the
        // next fingerprint login.
        ServidorDePrueba.vencerSesiones()
        conHuella()
        regla.esperarQue {
            regla.onAllNodes(hasText("Tu acceso con huella venció", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        regla.onNodeWithText("Ingresar con huella").assertDoesNotExist()
        assertFalse(sesion.hasBiometricCredentials())
        // The rejected attempt never called onLogin: entries stay at the two successful ones.
        assertEquals(2, entradas)
    }
}
