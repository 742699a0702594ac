/*
 * Checks the update flow against ServidorDePrueba after the sign-in done in antes. revisarSiToca
 * fetches the server's offer, and then ActualizacionCard and VersionDeLaApp, both reading sesion,
 * show it along with the installed version. The test then tries the download, which is rejected on
 * its signature, and two manual checks, the second of which is refused until some time has passed.
 */
package com.bravirel.agent.ui.actualizacion

import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ActualizacionApp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.theme.ZionAgentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        runBlocking { api.login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    /**
     * Uses esperarTexto with the argument 15, since the download and the checks finish after the
     * click.
     */
    private fun esperar(texto: String) = regla.esperarTexto(texto, 15)

    @Test
    fun laRevisionAutomaticaTraeLaOfertaQueSeDescargaYSeComprueba() {
        // The automatic check of each opening stores the server's offer (2.4.0; 1.0.19 is below its minimum).
        assertTrue(runBlocking { ActualizacionApp.revisarSiToca(regla.activity, sesion, api) })
        regla.setContent { ZionAgentTheme { Column { ActualizacionCard(sesion); VersionDeLaApp(api, sesion) } } }

        regla.onNodeWithText("Actualiza Zion Agente").assertExists()
        regla.onNodeWithText("Mejoras en la ruta y en el corte de caja.  (Versión 2.4.0)").assertExists()
        // No "Ahora no" button: the installed version is below the offer's minimum, so the update
        // is not offered as something to postpone.
        regla.onNodeWithText("Ahora no").assertDoesNotExist()
        regla.onNodeWithText("Versión de Zion Agente: 1.0.19").assertExists()

        // Downloaded over https and its sha-256 matches; this file is not signed like the installed app.
        regla.onNodeWithText("Actualizar ahora").performClick()
        // The sha-256 matches, but the file is not signed like the installed app, so it is
        // discarded with this message.
        esperar("El archivo no está firmado por Zion o no es una versión nueva. Se descartó.")

        regla.onNodeWithText("Buscar actualización").performClick()
        esperar("Hay una versión nueva: aparece en el aviso de arriba.")
        regla.onNodeWithText("Buscar actualización").performClick()
        // A second search right after the first is refused with the wait message.
        esperar("Espera un par de minutos antes de volver a buscar.")
    }
}
