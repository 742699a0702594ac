/*
 * Runs the whole app under Robolectric by launching MainActivity through ActivityScenario, with
 * ServidorDePrueba prepared before every test and the scenario closed after it. Each test first
 * calls abrir, which sets the permission grants and the opening flag before launch. It then drives
 * the Compose UI with text and content-description matchers and waits on screen text with esperar.
 * Login, tabs, session expiry, intents, solar mode, logout with queued payments and fingerprint
 * login are checked through the UI and through SessionManager, WorkManager and ApiClient state.
 */
package com.bravirel.agent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import androidx.lifecycle.Lifecycle
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The whole app from MainActivity, as a phone starts it, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity, not the rule. Its effects
     * run on Dispatchers.Main.immediate.
     */
    @get:Rule val regla = createEmptyComposeRule(Dispatchers.Main.immediate)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This stays null until abrir runs. Only the last scenario is closed by despues, which is why
     * a test that opens twice closes the first one itself.
     */
    private var escenario: ActivityScenario<MainActivity>? = null

    @Before fun antes() = ServidorDePrueba.preparar()

    @After fun despues() {
        escenario?.close()
    }

    /** Permissions granted and the opening already seen once, unless a job says otherwise. */
    private fun abrir(intent: Intent? = null, permisos: Boolean = true, aperturaVista: Boolean = true) {
        // Permissions are granted at the application level before launch, so the activity sees
        // them from its first check.
        if (permisos) shadowOf(ctx as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The opening flag is written with commit before the activity is launched, so the app
        // starts with the value this test chose.
        ctx.getSharedPreferences("zion_agente_ui", Context.MODE_PRIVATE).edit()
            .putBoolean("apertura_vista", aperturaVista).commit()
        escenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
        // When the opening counts as seen, the main looper is idled for 2 seconds. When it does
        // not, the test touches the opening screen right away.
        if (aperturaVista) pasar(2)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs whatever it had scheduled in
     * that time.
     */
    private fun pasar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    /**
     * Matches substrings on any node, and is true if at least one node matches.
     */
    private fun hay(texto: String) = regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(texto: String) = regla.esperarQue { hay(texto) }

    /**
     * Requires exact text, a click action and a dialog ancestor. This picks the dialog's button
     * over a menu entry with the same label, such as the two "Cerrar sesión" nodes.
     */
    private fun enDialogo(texto: String) =
        regla.onAllNodes(hasText(texto) and hasClickAction() and hasAnyAncestor(isDialog())).onFirst()

    /**
     * The fields are found by their label text. The login button is scrolled into view first,
     * since it may sit below the visible area.
     */
    private fun entrar(email: String, clave: String) {
        regla.onNodeWithText("Correo electrónico").performTextInput(email)
        regla.onNodeWithText("Contraseña").performTextInput(clave)
        regla.onNodeWithText("Entrar").performScrollTo().performClick()
    }

    @Test
    fun arrancaConLaAperturaLuegoPidePermisosYDespuesElIngreso() {
        // With no permissions and the opening unseen, no idle happens, and the first screen must
        // be the opening.
        abrir(permisos = false, aperturaVista = false)
        regla.onNodeWithText("Continuar").performClick()
        regla.onNodeWithText("Activa tu ubicación para trabajar").assertExists()
        // Tapping Continuar must have stored apertura_vista as true.
        assertTrue(ctx.getSharedPreferences("zion_agente_ui", Context.MODE_PRIVATE).getBoolean("apertura_vista", false))

        regla.onNodeWithText("Activar los dos permisos").performScrollTo().performClick()
        // Stands in for the system dialog: it reads the last request from the activity's shadow,
        // grants those permissions and reports every one as granted.
        escenario!!.onActivity { act ->
            val pedido = shadowOf(act).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
            shadowOf(act.application).grantPermissions(*pedido.requestedPermissions)
            act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        esperar("Entrar")
        regla.onNodeWithText("Activa tu ubicación para trabajar").assertDoesNotExist()
    }

    @Test
    fun losPermisosDadosEnLosAjustesValenAlVolverALaApp() {
        // The opening counts as seen, so the permission screen comes first, and it is skipped
        // here.
        abrir(permisos = false)
        regla.onNodeWithText("Omitir por ahora").performScrollTo().performClick()
        shadowOf(ctx as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Going to STARTED and back to RESUMED pauses and resumes the activity, as returning from
        // the settings would. The login must then appear without any permission result callback.
        escenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        esperar("Entrar")
    }

    @Test
    fun cadaRolTieneSusPestanasYLasSubpantallasVuelvenDeDondeVinieron() {
        abrir()
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Mi cartera")
        // With the session the alert watcher is scheduled.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("zion_vigilante_alertas").get().isNotEmpty())
        regla.onNodeWithText("Ruta").assertIsSelected()
        regla.onNodeWithText("Caja").performClick()
        esperar("Mi historial de cobros")
        regla.onNodeWithText("Alertas").performClick()
        esperar("Para que las alertas te lleguen")
        regla.onNodeWithText("Agenda").performClick()
        regla.onNodeWithContentDescription("Día anterior").assertExists()
        regla.onNodeWithText("Más").performClick()
        regla.onNodeWithText("Mi nivel").performScrollTo().performClick()
        esperar("Cómo se mide")
        regla.onNodeWithContentDescription("Atrás").performClick()
        regla.onNodeWithText("Mi nivel").assertExists()

        // From the route, the portfolio comes back to the route.
        regla.onNodeWithText("Ruta").performClick()
        regla.onNodeWithText("Mi cartera").performScrollTo().performClick()
        esperar("Mi ruta")
        regla.onNodeWithContentDescription("Atrás").performClick()
        regla.onNodeWithText("Ruta").assertIsSelected()
        // Closed here so the second abrir can launch a fresh scenario with the supervisor's
        // session.
        escenario!!.close()

        // A supervisor gets the team and the deliveries instead.
        runBlocking { ApiClient(SessionManager(ctx)).login("supervisor@zion.test", "Super123!").getOrThrow() }
        abrir()
        esperar("Mi Equipo")
        regla.onNodeWithText("Equipo").assertIsSelected()
        regla.onNodeWithText("Ruta").assertDoesNotExist()
        regla.onNodeWithText("Caja").performClick()
        esperar("Pedir un corte Z a un asesor")
    }

    @Test
    fun laSesionVencidaEnElServidorVuelveAlIngreso() {
        abrir()
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Mi cartera")
        // Once the server expires the sessions, the next request, started here by the Agenda tab,
        // must end on the login screen.
        ServidorDePrueba.vencerSesiones()
        regla.onNodeWithText("Agenda").performClick()
        esperar("Entrar")
        // The exact toast text and a cleared local session are both required.
        assertEquals("Tu sesión terminó. Entra de nuevo para seguir.", ShadowToast.getTextOfLatestToast())
        assertFalse(SessionManager(ctx).isLoggedIn)
    }

    @Test
    fun elAvisoDeAbrirAlertasLlevaALaPestanaCuandoHaySesion() {
        // The extra abrir_alertas set to true is what asks for the alerts tab.
        val abrirAlertas = Intent(ctx, MainActivity::class.java).putExtra("abrir_alertas", true)
        abrir(abrirAlertas)
        // Without a session the login comes first. The alerts tab must be the one selected after
        // logging in.
        esperar("Entrar")
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Para que las alertas te lleguen")
        regla.onNode(hasText("Alertas") and isSelected()).assertExists()

        regla.onNodeWithText("Ruta").performClick()
        esperar("Mi cartera")
        // Delivers the same intent to the running activity, as happens when the app is already
        // open.
        escenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, abrirAlertas) }
        esperar("Para que las alertas te lleguen")
        regla.onNode(hasText("Alertas") and isSelected()).assertExists()
    }

    @Test
    fun elModoSolarDelEncabezadoSeQuedaAlVolverAAbrir() {
        abrir()
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Mi cartera")
        regla.onNodeWithContentDescription("Modo luz solar").performClick()
        // recreate destroys and rebuilds the activity, so the solar mode must come back from
        // SessionManager.isSolarMode.
        escenario!!.recreate()
        pasar(2)
        esperar("Mi cartera")
        regla.onNodeWithContentDescription("Volver al modo oscuro").assertExists()
        assertTrue(SessionManager(ctx).isSolarMode)
    }

    @Test
    fun cerrarSesionAvisaDeLosCobrosGuardadosYCierraTambienEnElServidor() {
        abrir()
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Mi cartera")
        val sesion = SessionManager(ctx)
        // The refresh token is kept before logout so it can later be tried against the server.
        val refresh = sesion.refreshToken!!
        // A payment kept on the phone while the server can't be reached.
        ServidorDePrueba.caido(true)
        // A queued payment owned by the signed-in user, added while ServidorDePrueba is caido.
        ColaCobros.de(ctx).agregar(CobroEnCola(llave = "g-1", dueno = sesion.userId, estado = "pendiente", cuotaId = "c"))

        regla.onNodeWithText("Más").performClick()
        regla.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        // With one queued payment the warning counts it. Cancelar must keep the session.
        esperar("Tienes 1 cobro guardado sin enviar")
        enDialogo("Cancelar").performClick()

        // Removing the payment and bringing the server back makes the second attempt show the
        // plain confirmation.
        ColaCobros.de(ctx).quitar("g-1")
        ServidorDePrueba.caido(false)
        regla.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        esperar("¿Quieres cerrar la sesión en este teléfono?")
        enDialogo("Cerrar sesión").performClick()
        esperar("Entrar")
        assertFalse(sesion.isLoggedIn)
        // The server closed it too: the refresh token no longer works.
        regla.esperarQue { runBlocking { ApiClient(sesion).loginConHuella(refresh) }.isFailure }
    }

    @Test
    fun conLaHuellaActivaCerrarSesionLaDejaParaVolverAEntrar() {
        // Makes BiometricManager report that it can authenticate, so the app offers fingerprint
        // login.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        abrir()
        entrar("asesor@zion.test", "Asesor123!")
        esperar("Mi cartera")
        val refresh = SessionManager(ctx).refreshToken!!
        regla.onNodeWithText("Más").performClick()
        regla.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        enDialogo("Cerrar sesión").performClick()
        esperar("Ingresar con huella")
        // The server session stays: the fingerprint enters with it.
        assertEquals(refresh, SessionManager(ctx).getBiometricRefresh())
        // The server must still accept that token.
        assertTrue(runBlocking { ApiClient(SessionManager(ctx)).loginConHuella(refresh) }.isSuccess)
    }
}
