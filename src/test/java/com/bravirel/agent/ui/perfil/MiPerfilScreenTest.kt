/*
 * Covers assets on the profile from two sides. An adviser taps the pending-assets card, lands on
 * the profile and confirms receipt of a phone through a confirmation dialog. A supervisor sees an
 * adviser's assets with no way to confirm. The status is fetched once before composition and
 * passed into MiPerfilScreen, with the role and name falling back to the session's values.
 */
package com.bravirel.agent.ui.perfil

import com.bravirel.agent.esperarQue
import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class MiPerfilScreenTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() = ServidorDePrueba.preparar()

    private fun esperar(texto: String) = regla.esperarTexto(texto)

    @Test
    fun laTarjetaDeMasAbreMiPerfilYAhiConfirmoQueLoRecibi() {
        // Login and status are fetched blocking, so miEstado exists before anything is composed.
        val miEstado = runBlocking {
            api.login("asesor@zion.test", "Asesor123!").getOrThrow()
            api.fetchMiEstado().getOrThrow()
        }
        // The card's callback flips this flag, swapping the card for the profile in the same
        // composition.
        var enPerfil by mutableStateOf(false)
        regla.setContent {
            ZionAgentTheme {
                if (!enPerfil) TarjetaActivosPorConfirmar(api, { enPerfil = true }, 0, null)
                else MiPerfilScreen(
                    api, miEstado, miEstado.rol ?: sesion.userRole, miEstado.nombre ?: sesion.userFullName,
                    miEstado.franquicia?.nombre, miEstado.franquicia?.ciudad,
                )
            }
        }

        esperar("Tienes 1 equipo por confirmar")
        regla.onNodeWithText("Tienes 1 equipo por confirmar").performClick()
        esperar("Xiaomi Redmi 12 Negro")
        regla.onNodeWithText("Carlos Pérez").assertExists()
        regla.onNodeWithText("Zion Caracas Centro · Caracas").assertExists()
        regla.onNodeWithText("Nivel Bronce").assertExists()
        regla.onNodeWithText("con 1.200 km", substring = true).assertExists()
        regla.onNodeWithText("Por confirmar").assertExists()

        regla.onNodeWithText("Lo recibí").performScrollTo().performClick()
        // Two roots mean the confirmation opened as its own dialog window next to the activity's
        // content.
        regla.onAllNodes(isRoot()).assertCountEquals(2)
        regla.onAllNodesWithText("¿Ya tienes en tus manos Xiaomi Redmi 12 Negro", substring = true).assertCountEquals(1)
        // Index 1 picks the dialog's "Lo recibí" button, not the row's own button on the screen
        // behind it.
        regla.onAllNodesWithText("Lo recibí")[1].performClick()
        esperar("Listo: confirmaste que recibiste Xiaomi Redmi 12.")
        // The list reloads: both the phone and the motorbike now read as received.
        regla.esperarQue { regla.onAllNodesWithText("Recibido").fetchSemanticsNodes().size == 2 }
        val activos = ServidorDePrueba.filas("assets")
        // The same one-object regex as in the level test checks that the confirmation reached the
        // server row for as-1.
        assertTrue(activos, Regex("\"id\":\"as-1\"[^}]*\"recibido_conforme_at\":\"20").containsMatchIn(activos))
    }

    @Test
    fun elSupervisorVeLosEquiposDeUnAsesorSinPoderConfirmar() {
        runBlocking { api.login("supervisor@zion.test", "Super123!").getOrThrow() }
        // The supervisor is logged in first, so the section is loaded with supervisor rights for
        // adviser ag-1.
        regla.setContent { ZionAgentTheme { ActivosDeUnAsesorSection(api, "ag-1") } }

        esperar("Xiaomi Redmi 12 Negro")
        regla.onNodeWithText("Equipos y motos a su cargo").assertExists()
        // Both assets show who handed them over.
        regla.onAllNodesWithText("Se lo entregó Luis Rojas el", substring = true).assertCountEquals(2)
        regla.onNodeWithText("Todavía no ha confirmado en su app que lo recibió.").assertExists()
        // Viewed by a supervisor the section offers no confirm button, even though one asset is
        // still unconfirmed.
        regla.onNodeWithText("Lo recibí").assertDoesNotExist()
    }
}
