/*
 * Drives the portfolio screen against the test server under Robolectric: the filter chips, the
 * search field, the client dialog with its dial intent, then the fallback to the copy kept on the
 * phone when there is no signal, and the reload once the signal returns. Wrapping MiCarteraScreen
 * in key(vez) lets the test throw the screen away and compose it from scratch by bumping vez,
 * which stands in for reopening it. The steps share static state in ServidorDePrueba and
 * CarteraEnMemoria.global, so their order matters. The in-memory portfolio is cleared before the
 * reopen so that only the stored copy is left to show.
 */
package com.bravirel.agent.ui.cartera

import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CarteraEnMemoria
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.theme.ZionAgentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Fixes a 400dp by 900dp screen so the layout-dependent queries run against the same size every
 * time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MiCarteraScreenTest {
    @get:Rule val regla = reglaDePantalla()
    /**
     * The screen and the setup login use this one SessionManager through api, so whatever login
     * records is what the screen's own requests run under.
     */
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        // The global portfolio outlives a single test, so it is emptied before the first load;
        // otherwise a portfolio left by an earlier test could answer in place of the server.
        CarteraEnMemoria.global.olvidar()
        // getOrThrow makes a failed login fail the setup at once, instead of showing up later as a
        // text that never appears.
        runBlocking { api.login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    @After
    fun despues() {
        // The server is switched down in the middle of the test; an @After method runs even when
        // the test fails, so the flag cannot leak into later tests.
        ServidorDePrueba.caido(false)
    }

    /**
     * Polls until at least one node contains texto (hay = true) or none does (hay = false),
     * matching substrings so a header embedded in a longer text still counts.
     */
    private fun esperar(texto: String, hay: Boolean = true) = regla.esperarQue {
        regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() == hay
    }

    /** The phone's connection changes as Android reports it: to the screen's network callbacks too. */
    private fun senal(si: Boolean) {
        ServidorDePrueba.conInternet(si)
        val cm = regla.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
        // The callbacks are invoked by hand on the UI thread with the active network and its
        // current capabilities, so the screen reacts the way it would to a report from Android;
        // the !! calls fail the test if no active network is shadowed.
        regla.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) } }
    }

    @Test
    fun miCarteraConFiltrosBusquedaLlamadaYCopiaSinSenal() {
        // Because vez is Compose state, incrementing it changes the key, discards everything
        // MiCarteraScreen remembered and runs its first load again.
        var vez by mutableIntStateOf(0)
        regla.setContent { ZionAgentTheme { key(vez) { MiCarteraScreen(api, sesion) } } }

        esperar("5 clientes · 2 en mora")
        regla.onNodeWithText("Sin crédito (1)").assertExists()
        // The arrears chip narrows the list to clients in arrears: one client not in arrears
        // disappears while one in arrears stays.
        regla.onNodeWithText("En mora (2)").performClick()
        regla.onNodeWithText("Ana Torres").assertDoesNotExist()
        regla.onNodeWithText("José Medina").assertExists()
        // The search query is lowercase and still matches a capitalised name, and it hides the
        // other client in arrears; the tap that follows works only because that match stays
        // listed.
        regla.onNode(hasSetTextAction()).performTextInput("díaz")
        regla.onNodeWithText("José Medina").assertDoesNotExist()

        regla.onNodeWithText("Rosa Díaz").performClick()
        regla.onNodeWithText("Teléfono").assertExists()
        regla.onNodeWithText("Llamar").performClick()
        // nextStartedActivity returns the intent the tap launched; ACTION_DIAL only opens the
        // dialer with the number filled in and does not place the call.
        val marcado = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, marcado.action)
        assertEquals("tel:+584140000003", marcado.dataString)
        regla.onNodeWithText("Cerrar").performClick()
        regla.onNodeWithText("Teléfono").assertDoesNotExist()

        // Opened again without signal and with nothing in memory: the copy kept on the phone, and of when it is.
        ServidorDePrueba.caido(true)
        // The server is down and the signal is off before the cache is cleared and the screen is
        // reopened, so the server and memory are both ruled out and only the phone's stored copy
        // can fill the header.
        senal(false)
        CarteraEnMemoria.global.olvidar()
        vez++
        esperar("5 clientes · 2 en mora")
        regla.onNodeWithText("sin conexión; se actualiza sola al volver la señal", substring = true).assertExists()

        // The signal comes back: the portfolio reloads by itself.
        ServidorDePrueba.caido(false)
        // The server comes back before the callback fires, so the reload triggered by the callback
        // can succeed.
        senal(true)
        // hay = false waits for the offline notice to disappear, which shows that a reload
        // happened without any reopen.
        esperar("sin conexión; se actualiza sola", hay = false)
        regla.onNodeWithText("5 clientes · 2 en mora").assertExists()
    }
}
