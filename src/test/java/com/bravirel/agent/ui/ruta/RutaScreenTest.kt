/*
 * Drives the collector's route screen against the test server, as MainActivity shows it as tab 0.
 * Each test resets the server, then calls abrirRuta, which logs the collector in, loads the
 * country sheet and waits for a seeded client to appear. After that the test acts on the screen
 * through the small text helpers. It then checks three things: what the screen shows, the Intents
 * it starts (read through Robolectric shadows), and the rows the server stored. The screen is
 * composed only while enPestana is true, so flipping it drops the route and builds it again, which
 * makes it load afresh.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.FichaDelPais
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The collector's route (tab 0) driven against the stand-in, as MainActivity shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class RutaScreenTest {
    /**
     * Compose rule that every helper below goes through; its activity is also where started
     * Intents are read from.
     */
    @get:Rule val regla = reglaDePantalla()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set only by the callback passed to RutaScreen in abrirRuta; abreMiCarteraDesdeLaRuta reads
     * it to prove the button reached that callback.
     */
    private var carteraAbierta = false
    /** Whether tab 0 is on screen (MainActivity drops the route when another tab is chosen). */
    private val enPestana = mutableStateOf(true)
    /**
     * Assigned in abrirRuta, so any test that touches api (such as the day's total in the Bolívar
     * payment test) must call abrirRuta first.
     */
    private lateinit var api: ApiClient

    @Before
    fun preparar() {
        // Puts the server back to its seed data before each test, so rows written by one test
        // never show in another.
        ServidorDePrueba.preparar()
    }

    /** Logs the collector in, loads its country sheet (as MainActivity does) and opens the route. */
    private fun abrirRuta() {
        // Login runs before FichaDelPais.asegurar, which takes sm.userId; both run blocking, so
        // the sheet is in place before the screen is composed.
        val sm = SessionManager(ctx)
        api = ApiClient(sm)
        runBlocking {
            api.login("asesor@zion.test", "Asesor123!").getOrThrow()
            FichaDelPais.asegurar(ctx, api, sm.userId, "VE")
        }
        // Reading enPestana inside setContent ties the route's presence to that state: false
        // removes RutaScreen from composition, and true composes a new one that loads again.
        regla.setContent { if (enPestana.value) RutaScreen(api, sm) { carteraAbierta = true } }
        // Every test starts only once a seeded client is on screen, so the route's first load has
        // finished.
        esperar("José Medina")
    }

    /**
     * Searches the unmerged tree, so text inside a merged clickable row is still found; sub =
     * false asks for an exact match instead of a substring.
     */
    private fun hay(texto: String, sub: Boolean = true) =
        regla.onAllNodesWithText(texto, substring = sub, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(texto: String) = regla.esperarQue { hay(texto) }
    /**
     * Clicks the first match only, so labels repeated on several rows hit the topmost one unless
     * buscar has narrowed the list first.
     */
    private fun tocar(texto: String) = regla.onAllNodesWithText(texto, substring = true, useUnmergedTree = true).onFirst().performClick()
    /** Leaves only that client on the route, with the search field. */
    private fun buscar(nombre: String) {
        // Takes the first editable node to be the search field; performTextInput appends, so a
        // second search needs a replacement instead (see the mora test).
        regla.onAllNodes(hasSetTextAction()).onFirst().performTextInput(nombre)
        regla.waitForIdle()
    }
    /**
     * Robolectric keeps started Intents on both the activity and the application, so this checks
     * the activity first and then the application. Each read takes the Intent off the queue.
     */
    private fun iniciado(): Intent = shadowOf(regla.activity).nextStartedActivity
        ?: shadowOf(regla.activity.application).nextStartedActivity

    @Test
    fun veLaRutaDeHoyConSuEscudoBusquedaYCopiaSinConexion() {
        abrirRuta()
        // Overdue first, then today's; the shield counts what is due today.
        assertTrue(hay("0,00 USD de 30,00 USD"))
        assertTrue(hay("10 días de mora"))
        // Rates of the local currency are kept for offline payments.
        regla.esperarQue { ColaCobros.de(ctx).tasaVista("VES") != null }
        assertEquals(37.23, ColaCobros.de(ctx).tasaVista("VES")!!, 0.001)
        // Searching a substring of the name leaves only the matching client, so a client who does
        // not match must disappear from the list.
        buscar("rosa")
        assertTrue(hay("Rosa Díaz") && !hay("Ana Torres"))

        // With the server down and no signal, the route opened again comes from the copy kept on
        // the phone, in the app's own encrypted file (AlmacenCopiaPrefs), with its hour.
        val guardada = ctx.getSharedPreferences("zion_agent_copia_sin_conexion", Context.MODE_PRIVATE).all.values.joinToString()
        assertTrue(guardada.isNotEmpty() && "Ana Torres" !in guardada)
        // The finally block brings the server back even when an assertion fails, so later steps
        // are not left facing a downed server.
        ServidorDePrueba.caido(true)
        try {
            ServidorDePrueba.conInternet(false)
            // Hides the tab and shows it again, so the route rebuilds and loads while the server
            // is down and there is no signal, and it must fall back to the kept copy.
            enPestana.value = false
            regla.waitForIdle()
            enPestana.value = true
            esperar("sin conexión; se actualiza sola")
            // The reopened route must show the same client and shield amounts as when it was
            // online, taken from the kept copy.
            assertTrue(hay("Ruta de las") && hay("Ana Torres") && hay("0,00 USD de 30,00 USD"))
        } finally { ServidorDePrueba.caido(false) }
    }

    @Test
    fun cobraEnBolivaresUnAbonoConReciboCompartidoYCompromisoPorElResto() {
        abrirRuta()
        buscar("José")
        tocar("Cobrar")
        esperar("Registrar cobro")
        // Transfer is the default and needs a reference.
        tocar("Confirmar y emitir recibo")
        esperar("La referencia es obligatoria")
        // Choosing VES shows the BCV rate that was saved when the route loaded.
        tocar("VES")
        esperar("Tasa BCV: 37,23 VES / USD")
        tocar("Efectivo")
        // Worked example: 744,60 VES at 37,23 VES per USD is 744.60 / 37.23 = 20.00 USD, which is
        // the credit checked below.
        regla.onNode(hasText("Monto cobrado (VES)", substring = true) and hasSetTextAction()).performTextReplacement("744,60")
        tocar("Confirmar y emitir recibo")
        esperar("¡Pago registrado!")
        assertTrue(hay("R-000005"))
        assertTrue(hay("Monto acreditado: 20,00 USD"))
        // The server keeps the amount in the local currency as a JSON number (744.6) alongside the
        // USD credit.
        assertTrue(ServidorDePrueba.filas("payments").contains("\"monto_local\":744.6"))

        tocar("Compartir por WhatsApp")
        // Sharing starts an Intent aimed at the WhatsApp package, and its text carries the receipt
        // number.
        val wa = iniciado()
        assertEquals("com.whatsapp", wa.`package`)
        assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT)!!.contains("R-000005"))

        // After the 20,00 USD payment the screen reports what is left, and the commitment dialog
        // opens with that same amount in dot-decimal form.
        assertTrue(hay("Queda saldo por cobrar: 40,00 USD"))
        tocar("Firmar compromiso por el resto")
        esperar("Compromiso de pago")
        assertTrue(hay("40.00"))
        tocar("Cancelar")
        // Closing the receipt returns to the route. Its row, its shield and the server's list of
        // today's payments must all include the 20,00 USD.
        tocar("Finalizar")
        // The payment shows in the route, its shield and the day's collections.
        esperar("Abonó 20,00 USD")
        assertTrue(hay("20,00 USD de 50,00 USD"))
        assertEquals(20.0, runBlocking { api.fetchCobrosHoy() }.getOrThrow().totalUsd, 0.001)
    }

    @Test
    fun sinConexionElCobroQuedaEnColaConComprobanteProvisionalYSinBotonCobrar() {
        abrirRuta()
        // Signal is turned off before the payment sheet opens, so the sheet offers only the
        // offline save button.
        ServidorDePrueba.conInternet(false)
        buscar("Ana")
        tocar("Cobrar")
        esperar("Registrar cobro")
        tocar("Efectivo")
        esperar("Guardar cobro (sin conexión)")
        tocar("Guardar cobro (sin conexión)")
        esperar("¡Cobro guardado!")
        // The full 30,00 USD due is recorded, and what can be shared is a provisional voucher, not
        // a server receipt.
        assertTrue(hay("Monto recibido: 30,00 USD"))
        tocar("Compartir comprobante provisional")
        assertTrue(iniciado().getStringExtra(Intent.EXTRA_TEXT)!!.contains("COMPROBANTE PROVISIONAL"))
        tocar("Finalizar")
        esperar("Cobro guardado · pendiente de enviar")
        // An exact match, so the check is about the row's own Cobrar button and not about labels
        // that merely contain the word.
        assertTrue(!hay("Cobrar", sub = false))
        // The queue holds exactly one unsent payment for this user, and the server received no
        // receipt for it.
        assertEquals(1, ColaCobros.de(ctx).sinEnviarDe(SessionManager(ctx).userId).size)
        assertTrue(!ServidorDePrueba.filas("payments").contains("R-000005"))
    }

    @Test
    fun llamaAlCliente() {
        abrirRuta()
        buscar("Ana")
        regla.onNodeWithContentDescription("Llamar").performClick()
        val i = iniciado()
        assertEquals(Intent.ACTION_DIAL, i.action)
        // The dial Intent carries the client's number as a tel: URI and does not place a call.
        assertEquals("tel:+584140000001", i.dataString)
    }

    @Test
    fun registraUnaVisitaConPromesaYRecarga() {
        abrirRuta()
        buscar("Pedro")
        regla.onNodeWithContentDescription("Registrar visita").performClick()
        tocar("prometió pagar")
        // The days field already holds a value, so it is replaced. The note field is empty, so
        // text is typed into it.
        regla.onNode(hasText("En cuántos días") and hasSetTextAction()).performTextReplacement("2")
        regla.onNode(hasText("Nota (opcional)") and hasSetTextAction()).performTextInput("Paga el jueves")
        tocar("Guardar")
        esperar("Visita registrada.")
        esperar("Visitado · prometió pagar")
        val visitas = ServidorDePrueba.filas("visits")
        // The stored promise date is today plus the 2 days typed, worked out when the assertion
        // runs.
        assertTrue(visitas.contains("\"promesa_fecha\":\"${java.time.LocalDate.now().plusDays(2)}\""))
        assertTrue(visitas.contains("Paga el jueves"))
    }

    @Test
    fun gestionaLaMoraConAvisoYCandado() {
        abrirRuta()
        buscar("Rosa")
        tocar("Gestionar la mora")
        esperar("Avísale al cliente de su mora")
        tocar("Registrar aviso")
        esperar("Aviso de mora registrado.")
        tocar("Cerrar")

        // The field still holds the first search, and performTextInput would append to it, so the
        // search text is replaced instead.
        regla.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("José")
        tocar("Gestionar la mora")
        esperar("Ya puedes pedir el candado")
        regla.onNode(hasText("Por qué pides el candado") and hasSetTextAction()).performTextInput("No contesta el teléfono")
        tocar("Pedir candado")
        esperar("Candado solicitado. Tu supervisor lo revisa.")
        // The notice row names the client id, and the lock request keeps the reason that was
        // typed.
        assertTrue(ServidorDePrueba.filas("mora_notices").contains("cl-3"))
        assertTrue(ServidorDePrueba.filas("lock_requests").contains("No contesta el teléfono"))
    }

    @Test
    fun verificaElImeiDeUnEquipoConFoto() {
        abrirRuta()
        buscar("José")
        esperar("Verificar IMEI · Samsung Galaxy A14")
        tocar("Verificar IMEI")
        tocar("Tomar foto de la pantalla")
        // Taking the photo starts an activity for a result. The output Uri it was given names a
        // file under cacheDir/imei, and a few bytes are written there before a successful result
        // is delivered.
        val foto = shadowOf(regla.activity).nextStartedActivityForResult
        val uri = foto.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        java.io.File(java.io.File(ctx.cacheDir, "imei"), uri.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
        shadowOf(regla.activity).receiveResult(foto.intent, android.app.Activity.RESULT_OK, Intent())
        // Text recognition does not run here: the dialog says so and the numbers are typed.
        esperar("Escribe los números")
        regla.onNode(hasText("IMEI 1") and hasSetTextAction()).performTextInput("356789012345672")
        // Ticks the only toggleable control in the dialog before LISTO, the confirmation step in
        // the manual IMEI flow.
        regla.onNode(isToggleable()).performClick()
        tocar("LISTO")
        // The registered IMEI fails its check digit: the one read in the field replaces it.
        esperar("IMEI corregido y verificado.")
        val dv = ServidorDePrueba.filas("devices")
        // The device row ends up with the typed IMEI, verified, a photo path under imei/dv-1/ and
        // capture marked manual.
        assertTrue(dv.contains("\"imei\":\"356789012345672\",") && dv.contains("\"verificado\":true") && dv.contains("\"foto\":\"imei/dv-1/") && dv.contains("\"captura\":\"manual\""))
    }

    @Test
    fun pideYVeLaUbicacionEnVivoYLaAbreEnElMapa() {
        abrirRuta()
        buscar("José")
        // Asking for the live location stores a request on the server, and the screen then shows
        // the last coordinates it received.
        tocar("En vivo")
        esperar("Pedimos la ubicación al equipo del cliente.")
        esperar("Última ubicación: 10.5131, -66.9411")
        tocar("Abrir en el mapa")
        val i = iniciado()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The map opens through a geo: URI built from those coordinates.
        assertTrue(i.dataString!!.startsWith("geo:10.5131,-66.9411"))
        assertTrue(ServidorDePrueba.filas("location_requests").contains("cl-2"))
    }

    @Test
    fun abreMiCarteraDesdeLaRuta() {
        abrirRuta()
        tocar("Mi cartera")
        // Tapping the button only runs the callback given to RutaScreen; the test composes no
        // portfolio screen.
        assertTrue(carteraAbierta)
    }
}
