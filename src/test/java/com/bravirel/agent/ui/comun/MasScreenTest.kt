/*
 * Drives the Más tab through a hand-built navigator: pestanaIndex chooses between a placeholder
 * for the other tabs (any index other than 5) and the Más content, destino chooses the menu or a
 * subscreen, and pestanaOrigen records which tab a subscreen was opened from. The volver lambda is
 * shared by every subscreen; it resets destino to the menu and asks Navegacion.pestanaAlVolver
 * which tab to land on before it clears the origin. The steps run in sequence, each one starting
 * from the state the previous step left. A second test checks that logging out on the server
 * revokes the refresh token used for fingerprint login.
 */
package com.bravirel.agent.ui.comun

import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.actualizacion.VersionDeLaApp
import com.bravirel.agent.ui.carnet.MiCodigoRegistroScreen
import com.bravirel.agent.ui.nivel.NivelScreen
import com.bravirel.agent.ui.perfil.TarjetaActivosPorConfirmar
import com.bravirel.agent.ui.theme.ZionAgentTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Más tab as MainActivity composes it: the menu, its subscreens with back, and logging out. */
@RunWith(RobolectricTestRunner::class)
class MasScreenTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        runBlocking { api.login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    private fun esperar(texto: String) = regla.esperarTexto(texto)

    @Test
    fun elMenuAbreSusSubpantallasYVuelveConLaFlechaYConAtras() {
        var cerrar = 0
        // The navigation state lives outside setContent so the test body can set it through
        // runOnIdle and read it in assertions.
        var pestanaIndex by mutableIntStateOf(0)
        var pestanaOrigen by mutableStateOf<Int?>(null)
        var destino by mutableStateOf(DestinoMas.MENU)
        regla.setContent {
            // pestanaAlVolver reads pestanaOrigen before it is cleared; with the steps reversed it
            // would always get null.
            val volver = {
                destino = DestinoMas.MENU
                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                pestanaOrigen = null
            }
            ZionAgentTheme {
                if (pestanaIndex != 5) Text("Pestaña $pestanaIndex")
                else when (destino) {
                    // Each menu callback only sets destino, the asset card's tap opens the
                    // profile, and the last callback counts logouts.
                    DestinoMas.MENU -> MasScreen(
                        false, false, { VersionDeLaApp(api, sesion) },
                        { destino = DestinoMas.CANDADOS }, { destino = DestinoMas.NIVEL }, { destino = DestinoMas.MI_PERFIL },
                        { destino = DestinoMas.MI_CARTERA }, { destino = DestinoMas.MI_CODIGO },
                        { TarjetaActivosPorConfirmar(api, { destino = DestinoMas.MI_PERFIL }, 0, null) },
                        {}, {}, {}, { cerrar++ },
                    )
                    DestinoMas.NIVEL -> SubPantalla("Mi nivel", volver) { NivelScreen(api) }
                    DestinoMas.MI_CODIGO -> SubPantalla("Más", volver) { MiCodigoRegistroScreen(api) }
                    else -> SubPantalla(Navegacion.tituloDeVuelta(pestanaOrigen), volver) { Text("Destino $destino") }
                }
            }
        }

        // From the route tab, "Mi cartera" opens with "Mi ruta" as its way back, and back lands on the route.
        regla.runOnIdle { pestanaOrigen = 0; destino = DestinoMas.MI_CARTERA; pestanaIndex = 5 }
        regla.onNodeWithText("Mi ruta").assertExists()
        regla.onNodeWithContentDescription("Atrás").performClick()
        // Back from a subscreen opened from tab 0 lands on that tab, not on the Más menu.
        regla.onNodeWithText("Pestaña 0").assertExists()

        regla.runOnIdle { pestanaIndex = 5 }
        regla.onNodeWithText("Candados por aprobar").assertDoesNotExist()
        // performScrollTo is used because the menu can extend past the default screen height.
        regla.onNodeWithText("Mi nivel").performScrollTo().performClick()
        esperar("Nivel Bronce")
        regla.onNodeWithContentDescription("Atrás").performClick()
        regla.onNodeWithText("Lo que no usas todos los días.").assertExists()

        regla.onNodeWithText("Mi código para registrar clientes").performScrollTo().performClick()
        esperar("AS1K7P")
        // System back goes through the activity's dispatcher; with no origin tab, pestanaIndex
        // must stay 5 and the menu must return.
        regla.runOnUiThread { regla.activity.onBackPressedDispatcher.onBackPressed() }
        regla.onNodeWithText("Lo que no usas todos los días.").assertExists()
        assertEquals(5, pestanaIndex)

        // The asset card loads on its own, so the test waits for its text before tapping it.
        esperar("Tienes 1 equipo por confirmar")
        regla.onNodeWithText("Tienes 1 equipo por confirmar").performScrollTo().performClick()
        assertEquals(DestinoMas.MI_PERFIL, destino)
        // Back to the menu so the logout row is reachable.
        regla.onNodeWithContentDescription("Atrás").performClick()

        regla.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        assertEquals(1, cerrar)
    }

    @Test
    fun cerrarSesionEnElServidorRevocaEstaSesion() = runBlocking {
        // The refresh token is captured before logging out so it can be replayed afterwards.
        val refresh = sesion.refreshToken!!
        api.cerrarSesionEnServidor(sesion.accessToken)
        // The fingerprint login must now fail; if it succeeds, huella!! throws and fails the test.
        val huella = api.loginConHuella(refresh).exceptionOrNull()
        // Passing the actual message as the assertion message shows what came back when the prefix
        // does not match.
        assertTrue(huella?.message.orEmpty(), huella!!.message!!.startsWith("Tu acceso con huella venció"))
        // Nothing to revoke without a token: no request, no failure.
        api.cerrarSesionEnServidor(null)
    }
}
