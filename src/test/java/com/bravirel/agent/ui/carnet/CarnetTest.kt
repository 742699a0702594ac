/*
 * Checks the digital credential dialog and the client-registration code screen after logging in as
 * the seeded advisor against ServidorDePrueba. The credential test gathers the advisor's state and
 * codes from the API and stores a small generated JPEG as the profile photo through
 * FotoPerfilAsesor. It then feeds all of it into CarnetDigitalDialog. The second test only mounts
 * MiCodigoRegistroScreen and waits for its QR.
 */
package com.bravirel.agent.ui.carnet

import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CodigosLogica
import com.bravirel.agent.data.FotoPerfilAsesor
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
import java.io.ByteArrayOutputStream

/**
 * The session and ApiClient are built with the instance, before antes logs in, and the login fills
 * that same session.
 */
@RunWith(RobolectricTestRunner::class)
class CarnetTest {
    @get:Rule val regla = reglaDePantalla()
    private val sesion = SessionManager(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(sesion)

    @Before
    fun antes() {
        ServidorDePrueba.preparar()
        runBlocking { api.login("asesor@zion.test", "Asesor123!").getOrThrow() }
    }

    @Test
    fun miCredencialConSuQrYMiFoto() {
        // The state must load (getOrThrow), while the codes may fail; getOrNull turns that into
        // null, which lineaCredencial receives as is.
        val (miEstado, misCodigos) = runBlocking { api.fetchMiEstado().getOrThrow() to api.fetchMisCodigos().getOrNull() }
        // An 8×8 bitmap compressed to JPEG at quality 90, just enough bytes to form a real image.
        val jpg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Stored under the logged-in authUserId, the same id cargar reads back below.
        FotoPerfilAsesor.guardar(regla.activity, sesion.authUserId!!, jpg, "perfiles/foto.jpg")
        var cerrado = false
        regla.setContent {
            ZionAgentTheme {
                // Each text falls back from the server's state to the session and then to a fixed
                // default.
                CarnetDigitalDialog(
                    miEstado.nombre ?: sesion.userFullName ?: "Colaborador Nexo",
                    miEstado.rol ?: sesion.userRole ?: "agent",
                    miEstado.agentId,
                    miEstado.puedeTrabajar == true,
                    miEstado.franquicia?.nombre,
                    miEstado.franquicia?.ciudad,
                    miEstado.zona,
                    miEstado.nivel,
                    CodigosLogica.lineaCredencial(misCodigos),
                    FotoPerfilAsesor.cargar(regla.activity, sesion.authUserId),
                    { cerrado = true },
                )
            }
        }
        regla.onNodeWithText("Carlos Pérez", substring = true).assertExists()
        regla.onNodeWithText("EN SERVICIO ACTIVO", substring = true).assertExists()
        // The stored photo is drawn.
        regla.onNodeWithContentDescription("Foto de perfil").assertExists()
        // The verification address is the zion.verify_url setting (this machine), so the QR is drawn.
        regla.onNodeWithContentDescription("Código QR de Validación Institucional").assertExists()
        regla.onNodeWithText("Falta configurar", substring = true).assertDoesNotExist()
        // The agent id line built from miEstado.
        regla.onNodeWithText("ID: AG-1").assertExists()
        regla.onNodeWithText("CERRAR").performClick()
        // CERRAR runs the dismiss callback.
        assertTrue(cerrado)
    }

    @Test
    fun miCodigoParaRegistrarClientesConSuQr() {
        regla.setContent { ZionAgentTheme { MiCodigoRegistroScreen(api) } }
        // The QR shows only after the code loads, so the test waits for it.
        regla.esperarQue {
            regla.onAllNodes(hasContentDescription("Código QR para registrar clientes")).fetchSemanticsNodes().isNotEmpty()
        }
        regla.onNodeWithText("Tu código de asesor").assertExists()
        regla.onNodeWithText("AS1K7P").assertExists()
    }
}
