/*
 * Drives the alerts tab and the full-screen alarm through Compose under Robolectric, logging in
 * against ServidorDePrueba and then checking both what the screen shows and which rows the server
 * holds afterwards. Each test resets the server in preparar and logs in through entrar, which
 * builds a fresh SessionManager and ApiClient, before it mounts the composable. ver and tocar wait
 * and scroll before anything is asserted or clicked. siguienteIntent reads the activities the
 * screen started, one per call. filas and txt read the server's tables back as JSON.
 */
package com.bravirel.agent.ui.alerts

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The alerts tab and the full-screen alarm, as MainActivity and AlertaActivity call them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlertsScreenTest {
    /**
     * Compose rule with a host activity; its activity and activityRule are used below to read
     * started intents and to move the lifecycle.
     */
    @get:Rule val regla = reglaDePantalla()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var sesion: SessionManager
    private lateinit var api: ApiClient
    /**
     * Counts calls of the last callback passed to AlertsScreen. Tests wait for it to reach 1 after
     * the first load and 2 after a refresh, so it marks when each load has finished.
     */
    private var vistas = 0

    /**
     * Resets ServidorDePrueba before each test, so the seeded alerts, payments and reports start
     * the same and rows written by one test don't reach the next.
     */
    @Before fun preparar() = ServidorDePrueba.preparar()

    private fun entrar(email: String, clave: String) {
        // A fresh session per login; the screen and the test share this instance, so checks such
        // as yaSono see what the screen recorded.
        sesion = SessionManager(ctx)
        api = ApiClient(sesion)
        // getOrThrow makes a failed login fail the test here, not later as a missing screen.
        runBlocking { api.login(email, clave).getOrThrow() }
    }

    private fun abrirAlertas(email: String = "asesor@zion.test", clave: String = "Asesor123!") {
        entrar(email, clave)
        regla.setContent { AlertsScreen(api, sesion) { vistas++ } }
    }

    /** Waits for the text, scrolling the alerts list (or a dialog) until it is on screen. */
    private fun ver(texto: String) {
        regla.esperarQue {
            // Passes when the text is already in the tree or when the one scrollable container can
            // be scrolled to a node containing it. onNode throws when there is no scrollable or
            // more than one, and runCatching turns that into another try.
            regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { regla.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto, substring = true)) }.isSuccess
        }
        // Best effort: scrolling fails when the text matches several nodes or sits outside a
        // scrollable. That failure is ignored because the wait above already found the text.
        runCatching { regla.onNodeWithText(texto, substring = true).performScrollTo() }
    }

    private fun tocar(texto: String) {
        ver(texto)
        // Exact match, unlike the substring search in ver, and the match must be unique or the
        // click throws.
        regla.onNodeWithText(texto).performClick()
    }

    /**
     * Robolectric removes each intent it returns, so successive calls give successive launches;
     * with none pending the result is null.
     */
    private fun siguienteIntent(): Intent = shadowOf(regla.activity).nextStartedActivity

    private fun filas(tabla: String): List<JsonObject> =
        JsonParser.parseString(ServidorDePrueba.filas(tabla)).asJsonArray.map { it.asJsonObject }

    /**
     * Null both for a missing key and for a JSON null, so a comparison with a string simply fails
     * instead of throwing.
     */
    private fun JsonObject.txt(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString

    @Test
    fun veoMisAlertasQuedanLeidasYLosLugaresEnPalabras() {
        abrirAlertas()
        ver("Equipo sin señal")
        ver("Tu cartera está lista.")
        // The first load has finished, and the advisor's alerts must now be marked read on the
        // server, as the next line checks.
        regla.esperarQue { vistas == 1 }
        assertTrue(filas("alerts").filter { it.txt("user_id") == "su-asesor" }.all { it.get("leida").asBoolean })

        ServidorDePrueba.crearAlerta("asesor@zion.test", "Último GPS: 10.51050, -66.94400 (2026-01-01T10:00:00Z)", "critical")
        // Returns the list to its first item, where the newest alert shows after the refresh.
        regla.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        regla.onNodeWithContentDescription("Actualizar").performClick()
        // The new critical alert's message carries a raw GPS fix, and the screen is expected to
        // show it under this heading. vistas reaching 2 confirms that the refresh load completed.
        ver("Último lugar conocido")
        regla.esperarQue { vistas == 2 }
    }

    @Test
    fun llamoAlClienteOAlOtroNumeroDesdeUnaAlerta() {
        abrirAlertas()
        ver("José Medina")
        // The newest alert (José Medina's) comes first; Ana Torres' has a "Llamar" too.
        regla.onAllNodesWithText("Llamar")[0].performScrollTo().performClick()
        // The first Llamar launches the primary phone as a tel: URI; only the data is checked, not
        // the action.
        assertEquals("tel:+584140000002", siguienteIntent().data.toString())
        tocar("Alterno")
        val i = siguienteIntent()
        // The alternate number goes through ACTION_DIAL, which opens the dialer without placing
        // the call.
        assertEquals(Intent.ACTION_DIAL, i.action)
        assertEquals("tel:+584240000022", i.data.toString())
    }

    @Test
    fun laSirenaSuenaUnaVezSeSilenciaYPruebaMiAviso() {
        abrirAlertas()
        ver("Silenciar")
        // After the first load only al-1 is recorded as sounded, so the siren went off for that
        // alert and al-2 is left unmarked.
        assertTrue(sesion.yaSono("al-1"))
        assertFalse(sesion.yaSono("al-2"))
        tocar("Silenciar")
        // After silencing, a refresh must not start the siren again, because al-1 is already
        // marked as sounded.
        regla.onNodeWithContentDescription("Actualizar").performClick()
        regla.esperarQue { vistas == 2 }
        regla.onNodeWithText("Silenciar").assertDoesNotExist()

        // Nobody listens on this phone's channel in the test: the server says so.
        tocar("Probar la sirena")
        ver("Nadie escucha tu canal ahora.")
        // The test siren plays even though no one listens, so Silenciar comes back.
        regla.onNodeWithText("Silenciar").assertExists()
    }

    @Test
    fun reviseLosAjustesQueNecesitanLasAlertasYSeVuelvenAMirar() {
        // With the overlay permission denied, the screen shows its card for that setting.
        ShadowSettings.setCanDrawOverlays(false)
        abrirAlertas()
        ver("Mostrar sobre otras apps")
        tocar("Mostrar sobre otras apps")
        val i = siguienteIntent()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.action)
        // The settings intent targets this app's own package through a package: URI.
        assertEquals("package:${ctx.packageName}", i.data.toString())
        tocar("Batería: «Sin restricciones»")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, siguienteIntent().action)

        // Granted in Settings, then back in the app.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        // Stepping down to STARTED and back to RESUMED replays a return from Settings. The screen
        // is expected to read both settings again on resume and drop both cards.
        regla.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        regla.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        regla.waitForIdle()
        regla.onNodeWithText("Mostrar sobre otras apps").assertDoesNotExist()
        regla.onNodeWithText("Batería: «Sin restricciones»").assertDoesNotExist()
    }

    @Test
    fun confirmoUnPagoReportadoConSuReferencia() {
        // A supervisor account, whose list holds the seeded reported payment to review.
        abrirAlertas("supervisor@zion.test", "Super123!")
        ver("Revisar pago")
        tocar("Revisar pago")
        // The review dialog states how much of the overdue amount the report covers.
        ver("Cubre lo vencido: 15")
        // The reference field starts with a prefilled value; replacing it checks that the edited
        // reference is the one saved.
        regla.onNodeWithText("00123456").performTextReplacement("REF-777")
        tocar("CONFIRMAR 15,00 USD")
        ver("Pago confirmado.")
        // Once confirmed, the report leaves the list, so its client's name disappears.
        regla.esperarQue { regla.onAllNodes(hasText("Rosa Díaz")).fetchSemanticsNodes().isEmpty() }
        // The payment is found by an idempotency key built from the report id rp-1; single fails
        // if confirming wrote it twice or not at all.
        val pago = filas("payments").single { it.txt("idempotency_key") == "reporte-rp-1" }
        assertEquals("REF-777", pago.txt("referencia"))
        assertEquals(15.0, pago.get("usd").asDouble, 0.0)
        assertEquals("confirmado", filas("reported_payments").single { it.txt("id") == "rp-1" }.txt("estado"))
    }

    @Test
    fun comprometoAlClienteAPagarElRestoDeUnPagoParcial() {
        // Reports a 10 USD payment for cl-2 and keeps the returned report id to find its
        // commitment and state afterwards.
        val reporte = ServidorDePrueba.reportarPago("cl-2", 10.0)
        abrirAlertas()
        ver("Revisar pago")
        // The newest report comes first; the seed's report (Rosa Díaz) is this collector's too.
        regla.onAllNodesWithText("Revisar pago")[0].performScrollTo().performClick()
        ver("CONFIRMAR 10,00 USD")
        tocar("CONFIRMAR 10,00 USD")
        // Confirming 10 USD leaves 20,00 USD due, which the commitment form offers as the
        // remainder.
        ver("Compromiso por el resto")
        regla.onNodeWithText("20,00").assertExists()
        tocar("Mañana")
        tocar("6pm")
        tocar("REGISTRAR COMPROMISO")
        ver("Compromiso registrado: 20,00 USD, mañana a las 6pm.")
        // The commitment is tied to this report and holds the whole 20 USD remainder; the report's
        // state becomes compromiso rather than confirmado.
        val compromiso = filas("commitments").single { it.txt("reporte_id") == reporte }
        assertEquals(20.0, compromiso.get("monto_usd").asDouble, 0.0)
        assertEquals("compromiso", filas("reported_payments").single { it.txt("id") == reporte }.txt("estado"))
    }

    @Test
    fun laAlarmaAPantallaCompletaLlamaVeAlertasCierraYPideLaUbicacion() {
        entrar("asesor@zion.test", "Asesor123!")
        // Compose state, so the unlock callback that flips it recomposes the locked screen into
        // the unlocked one.
        var bloqueado by mutableStateOf(true)
        // Records callbacks in the order they fire; onCall adds the number it was given.
        val hecho = mutableListOf<String>()
        regla.setContent {
            PantallaAlerta(
                cliente = "José Medina", detalle = "Equipo sin señal. Último GPS: 10.51300, -66.94100",
                telefono = "+584140000002", telefonoAlterno = "+584240000022", cobrador = "Carlos Pérez",
                clientId = "cl-2", client = api, abrirMapa = false, bloqueado = bloqueado,
                onDesbloquear = { hecho += "desbloquear"; bloqueado = false }, onCall = { hecho += it },
                onRevisarAlertas = { hecho += "alertas" }, onDone = { hecho += "cerrar" },
            )
        }
        // While bloqueado is true, the client's name stays hidden.
        regla.onNodeWithText("José Medina", substring = true).assertDoesNotExist()
        tocar("DESBLOQUEAR PARA VER")
        regla.onNodeWithText("José Medina", substring = true).assertExists()
        ver("Último lugar conocido")
        tocar("ALTERNO +584240000022")
        tocar("Ver alertas")
        tocar("Cerrar")
        // Unlock, the alternate call, alerts and close each fired once, in the order tapped. The
        // callbacks only record, so the screen is still mounted for the map button.
        assertEquals(listOf("desbloquear", "+584240000022", "alertas", "cerrar"), hecho)

        // The client's phone is asked for its live location.
        tocar("VER UBICACIÓN EN EL MAPA")
        ver("Pedimos la ubicación al equipo del cliente.")
        // Exactly one location request row, for cl-2.
        assertEquals(listOf("cl-2"), filas("location_requests").map { it.txt("client_id") })
    }
}
