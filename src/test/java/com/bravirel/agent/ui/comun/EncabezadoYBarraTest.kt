/*
 * Composes the header and the bottom bar the way the app shell does, once for an adviser and once
 * for a supervisor. entrarYComponer logs in and fetches the status, the codes and the unread alert
 * count in one blocking block before anything is composed, then derives the role and whether it
 * counts as supervision. The solar toggle writes to both the session and local Compose state, so
 * the theme switches at once and the choice is stored. The selected tab is local state passed
 * through Navegacion.pestanaMarcada, so tapping a tab in the bar moves the selection.
 */
package com.bravirel.agent.ui.comun

import com.bravirel.agent.reglaDePantalla
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CodigosLogica
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.theme.ZionAgentTheme
import com.bravirel.agent.ui.theme.ZionPaleta
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell as MainActivity composes it: the header and the bottom bar, for each role. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class EncabezadoYBarraTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() = ServidorDePrueba.preparar()

    /**
     * onCredencial defaults to a no-op; only the adviser test passes a counter to check the badge
     * callback.
     */
    private fun entrarYComponer(email: String, clave: String, onCredencial: () -> Unit = {}) {
        val (miEstado, misCodigos, alertas) = runBlocking {
            api.login(email, clave).getOrThrow()
            // The codes fetch uses getOrNull, so a failed codes request still composes the header
            // with CodigosLogica.mio(null), while a failed status or alerts request fails the
            // test.
            Triple(api.fetchMiEstado().getOrThrow(), api.fetchMisCodigos().getOrNull(), api.fetchMisAlertas().getOrThrow().sinLeer)
        }
        // The role falls back to the one stored in the session when the status response carries
        // none.
        val rol = miEstado.rol ?: sesion.userRole
        val esSupervision = esRolDeSupervision(rol)
        regla.setContent {
            var solarMode by mutableStateOf(sesion.isSolarMode)
            var pestanaIndex by mutableIntStateOf(0)
            ZionAgentTheme(solarMode) {
                Column {
                    EncabezadoZion(
                        rol, miEstado.nombre, miEstado.franquicia?.nombre, miEstado.franquicia?.ciudad, esSupervision,
                        onCredencial, CodigosLogica.mio(misCodigos), solarMode,
                        { sesion.isSolarMode = it; solarMode = it },
                    )
                    // Tapping a tab calls back with its index, which updates pestanaIndex and
                    // recomposes the bar with the new marked tab.
                    BarraInferiorZion(esSupervision, Navegacion.pestanaMarcada(pestanaIndex, null), { pestanaIndex = it }, alertas)
                }
            }
        }
    }

    @Test
    fun elAsesorVeSuEncabezadoSuBarraYElModoSolarQueda() {
        // The counter proves the credential callback fires exactly once for one tap.
        var credencial = 0
        entrarYComponer("asesor@zion.test", "Asesor123!") { credencial++ }

        regla.onNodeWithText("Carlos Pérez").assertExists()
        regla.onNodeWithText("ASESOR").assertExists()
        regla.onNodeWithText("Zion Caracas Centro · AS1K7P").assertExists()
        regla.onNodeWithContentDescription("Credencial institucional").performClick()
        assertEquals(1, credencial)

        regla.onNodeWithContentDescription("Modo luz solar").performClick()
        regla.onNodeWithContentDescription("Volver al modo oscuro").assertExists()
        // The global palette flag is checked, and then a new SessionManager reads the stored
        // value, so the choice holds beyond this composition and this SessionManager instance.
        assertTrue(ZionPaleta.solar)
        assertTrue(SessionManager(ApplicationProvider.getApplicationContext()).isSolarMode)

        // Ruta · Agenda · Caja · Alertas with the unread count (two in the seed) · Más.
        regla.onNodeWithText("Ruta").assertIsSelected()
        // useUnmergedTree is needed because the badge's number is otherwise merged into its tab's
        // semantics node and cannot be matched on its own.
        regla.onNodeWithText("2", useUnmergedTree = true).assertExists()
        regla.onNodeWithText("Caja").performClick()
        regla.onNodeWithText("Caja").assertIsSelected()
        regla.onNodeWithText("Más").assertExists()
        regla.onNodeWithText("Agenda").assertExists()
    }

    @Test
    fun elSupervisorVeSuEquipoYNuevePorMas() {
        // Nine alerts are created for the supervisor before logging in, and the badge is expected
        // to read 9+ instead of a plain number.
        repeat(9) { ServidorDePrueba.crearAlerta("supervisor@zion.test", "Aviso $it", "info") }
        entrarYComponer("supervisor@zion.test", "Super123!")

        regla.onNodeWithText("SUPERVISOR").assertExists()
        // The supervision bar starts on the Equipo tab and has no Ruta tab at all.
        regla.onNodeWithText("Equipo").assertIsSelected()
        regla.onNodeWithText("Ruta").assertDoesNotExist()
        regla.onNodeWithText("9+", useUnmergedTree = true).assertExists()
    }
}
