/*
 * Renders the level screen for a logged-in adviser and checks the seeded level, what it weighs,
 * the next level, the ranking, the level ladder and how it is measured. It then confirms receipt
 * of a pending phone from the same screen. Finally it checks that the server's asset row now
 * carries the confirmation.
 */
package com.bravirel.agent.ui.nivel

import com.bravirel.agent.esperarQue
import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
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
class NivelScreenTest {
    @get:Rule val regla = reglaDePantalla()
    /**
     * The login in setup records its session in this SessionManager, which the ApiClient and so
     * the screen use.
     */
    private val api = ApiClient(SessionManager(ApplicationProvider.getApplicationContext()))

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        runBlocking { api.login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    private fun esperar(texto: String) = regla.esperarTexto(texto)

    @Test
    fun miNivelSuEscaleraYConfirmarElTelefonoRecibido() {
        regla.setContent { ZionAgentTheme { NivelScreen(api) } }

        // The level loads on its own; the immediate assertions that follow rely on this wait
        // having passed.
        esperar("Nivel Bronce")
        regla.onNodeWithText("(pesa 50 %)", substring = true).assertExists()
        regla.onNodeWithText("Para llegar a Nivel Plata").assertExists()
        regla.onNodeWithText("Puesto ", substring = true).assertExists()
        // The ladder section is waited for on its own instead of being asserted right away.
        esperar("La escalera de niveles")
        regla.onNodeWithText("Oro").assertExists()
        regla.onNodeWithText("Cómo se mide").assertExists()
        regla.onNodeWithText("Cartera al día: Clientes con crédito vivo sin atraso.").assertExists()

        // The phone handed over ten days ago is still unconfirmed: confirm it from here.
        regla.onNodeWithText("Redmi 12", substring = true).assertExists()
        regla.onNodeWithText("Confirmar que lo recibí").performClick()
        esperar("Listo: confirmaste que recibiste Xiaomi Redmi 12.")
        // Waits until the confirm button is gone, which shows the list reloaded after the
        // confirmation.
        regla.esperarQue { regla.onAllNodes(hasText("Confirmar que lo recibí")).fetchSemanticsNodes().isEmpty() }
        val activos = ServidorDePrueba.filas("assets")
        // [^}]* keeps the match inside one JSON object, so recibido_conforme_at must belong to
        // asset as-1 and begin with 20, not come from a neighbouring row.
        assertTrue(activos, Regex("\"id\":\"as-1\"[^}]*\"recibido_conforme_at\":\"20").containsMatchIn(activos))
    }
}
