/*
 * Tests AgendaScreen and CompromisoDialog against ServidorDePrueba on a fixed w411dp-h891dp
 * screen. Each test signs in through entrarComo and sets the composable. It then waits for text
 * loaded from the server, acts through the UI and reads the server's tables back as JSON through
 * filas and fila to check what was written. The cases cover moving between days and the offline
 * copy, the supervisor's read-only view, dialing, cancelling a commitment, reminders, receiving a
 * signed return and signing a new commitment.
 */
package com.bravirel.agent.ui.agenda

import com.bravirel.agent.esperarQue
import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.ZionAgentApp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.login
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The agenda tab (AgendaScreen, as MainActivity calls it) and the commitment dialog, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgendaScreenTest {
    @get:Rule val regla = reglaDePantalla()

    @Before fun preparar() {
        ServidorDePrueba.preparar()
    }

    /**
     * Brings the server back up after every test, undoing the caido(true) set in the offline test.
     */
    @After fun restaurar() {
        ServidorDePrueba.caido(false)
    }

    private fun entrarComo(email: String, clave: String): ApiClient {
        // The ApiClient is built on the application's own sessionManager rather than on a new
        // SessionManager.
        val sm = ApplicationProvider.getApplicationContext<ZionAgentApp>().sessionManager
        // getOrThrow fails the test at once if sign-in fails; also hands back the client for
        // setContent.
        return ApiClient(sm).also { runBlocking { it.login(email, clave) }.getOrThrow() }
    }

    private fun agenda(email: String = "asesor@zion.test", clave: String = "Asesor123!", esSupervisor: Boolean = false) {
        val api = entrarComo(email, clave)
        regla.setContent { AgendaScreen(api, esSupervisor) }
    }

    private fun esperar(texto: String) = regla.esperarTexto(texto)

    /**
     * ServidorDePrueba.filas returns a table as a JSON array; Gson turns untyped numbers into
     * Double, so asserts compare with 40.0 or 5.0 and booleans with true or false.
     */
    private fun filas(tabla: String): List<Map<String, Any?>> =
        Gson().fromJson(ServidorDePrueba.filas(tabla), object : TypeToken<List<Map<String, Any?>>>() {}.type)

    /**
     * first throws if no row has that id, which fails the test.
     */
    private fun fila(tabla: String, id: String) = filas(tabla).first { it["id"] == id }

    /**
     * Matches text only inside a dialog, so its Anular or Recibí buttons are told apart from
     * same-labelled buttons on the screen behind.
     */
    private fun enDialogo(texto: String) = regla.onNode(hasText(texto) and hasAnyAncestor(isDialog()))

    /**
     * Scrolls the pad into view and drags 240 px horizontally through its centre over 400 ms,
     * leaving one stroke on it.
     */
    private fun firmar(pad: SemanticsNodeInteraction) {
        pad.performScrollTo().performTouchInput { swipe(center - Offset(120f, 0f), center + Offset(120f, 0f), 400) }
    }

    @Test
    fun verLaAgendaDelDiaMoverseEntreDiasYSinSenalLaCopia() {
        agenda()
        esperar("Llamar a Pedro por la dirección nueva")
        regla.onNodeWithText("Hoy").assertExists()
        // Today shows its reminder with a count of 0 commitments, and returns are listed for the
        // collector.
        regla.onNodeWithText("0 compromisos", substring = true).assertExists()
        regla.onNodeWithText("Devoluciones por recoger").assertExists()

        regla.onNodeWithContentDescription("Día anterior").performClick()
        esperar("José Medina")
        regla.onNodeWithText("No pagó").assertExists()
        // The previous day has one commitment, overdue and unpaid.
        regla.onNodeWithText("1 compromisos · 0 cumplidos · 1 vencidos", substring = true).assertExists()

        regla.onNodeWithContentDescription("Día siguiente").performClick()
        regla.onNodeWithContentDescription("Día siguiente").performClick()
        // From the previous day, two steps forward land on tomorrow, which has nothing pending.
        esperar("Nada pendiente para este día")

        // Without signal: the day seen before comes from the phone's copy, a day never seen says so.
        ServidorDePrueba.caido(true)
        ServidorDePrueba.conInternet(false)
        regla.onNodeWithContentDescription("Día siguiente").performClick()
        esperar("Todavía no hay datos guardados")
        regla.onNodeWithContentDescription("Día anterior").performClick()
        regla.onNodeWithContentDescription("Día anterior").performClick()
        esperar("Llamar a Pedro por la dirección nueva")
        regla.onNodeWithText("sin conexión; se actualiza sola", substring = true).assertExists()
    }

    @Test
    fun elSupervisorVeLaAgendaDelEquipoSinMarcarNiRecogerDevoluciones() {
        agenda("supervisor@zion.test", "Super123!", esSupervisor = true)
        esperar("Llamar a Pedro por la dirección nueva")
        // For the supervisor the reminder's checkbox is disabled and the returns section is
        // absent.
        regla.onNode(isToggleable()).assertIsNotEnabled()
        regla.onNodeWithText("Devoluciones por recoger").assertDoesNotExist()
        regla.onNodeWithContentDescription("Día anterior").performClick()
        esperar("José Medina")
        // The team view also lists another collector's name on the previous day.
        regla.onNodeWithText("Carlos Pérez").assertExists()
    }

    @Test
    fun llamarAlClienteDeUnCompromiso() {
        agenda()
        regla.onNodeWithContentDescription("Día anterior").performClick()
        esperar("José Medina")
        // Two Llamar buttons appear, and the last one belongs to the commitment.
        regla.onAllNodesWithText("Llamar").onLast().performClick() // the first is the return's card
        val marcado = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, marcado.action)
        // The dial intent uses the commitment client's phone number as a tel: URI.
        assertEquals("tel:+584140000002", marcado.dataString)
    }

    @Test
    fun anularUnCompromisoConMotivoYSinMotivoNo() {
        agenda()
        // Two steps forward reach tomorrow, which holds the pending commitment cm-1.
        repeat(2) { regla.onNodeWithContentDescription("Día siguiente").performClick() }
        esperar("Rosa Díaz")
        regla.onNodeWithText("Anular").performClick()
        enDialogo("Anular compromiso").assertExists()

        // An empty reason: the server refuses it, the confirmation stays open and the commitment pending.
        enDialogo("Anular").performClick()
        regla.esperarQue { ShadowToast.getTextOfLatestToast() == "Escribe el motivo de la anulación." }
        enDialogo("Anular compromiso").assertExists()
        // After the refusal, the server row for cm-1 is still pendiente.
        assertEquals("pendiente", fila("commitments", "cm-1")["estado"])

        enDialogo("Motivo").performTextInput("Pagó en la oficina")
        enDialogo("Anular").performClick()
        esperar("ANULADO")
        // Once it is cancelled, the day's promised total drops to 0,00 USD and the card shows the
        // reason typed in.
        esperar("Prometido 0,00 USD")
        regla.onNodeWithText("Pagó en la oficina").assertExists()
        enDialogo("Anular compromiso").assertDoesNotExist()
        assertEquals("anulado", fila("commitments", "cm-1")["estado"])
    }

    @Test
    fun crearUnRecordatorioYMarcarloHechoONo() {
        agenda()
        esperar("Llamar a Pedro por la dirección nueva")
        // Each click writes hecha on agenda_notes; the test waits for both the row and the
        // checkbox state before clicking again.
        regla.onNode(isToggleable()).performClick()
        regla.esperarQue { fila("agenda_notes", "nt-1")["hecha"] == true }
        regla.esperarQue { runCatching { regla.onNode(isToggleable()).assertIsOn() }.isSuccess }
        regla.onNode(isToggleable()).performClick()
        regla.esperarQue { fila("agenda_notes", "nt-1")["hecha"] == false }
        regla.esperarQue { runCatching { regla.onNode(isToggleable()).assertIsOff() }.isSuccess }

        regla.onNodeWithContentDescription("Nuevo recordatorio").performClick()
        enDialogo("¿Qué no se te puede olvidar?").performTextInput("Pasar por la ferretería")
        // The 7pm chip on today's date gives fecha_hora today at 19:00 with offset -04:00, as
        // asserted below.
        enDialogo("7pm").performClick()
        enDialogo("Guardar").performClick()
        regla.esperarQue { ShadowToast.getTextOfLatestToast() == "Recordatorio guardado" }
        esperar("Pasar por la ferretería")
        assertEquals("${LocalDate.now()}T19:00:00-04:00", filas("agenda_notes").single { it["texto"] == "Pasar por la ferretería" }["fecha_hora"])
    }

    @Test
    fun recibirUnaDevolucionFirmadaPorElCliente() {
        // A GPS fix is simulated before the screen opens, and the delivered return records its
        // latitude of 10.5.
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.5; longitude = -66.9 })
        agenda()
        esperar("Elena Ruiz")
        regla.onNodeWithText("Recibí").performClick()
        // The dialog shows the return as 365,00 VES, while the collector's cash goes up by 10 USD.
        enDialogo("365,00 VES").assertExists()
        // The only toggle inside the dialog is checked and the pad signed before the dialog's
        // Recibí is pressed.
        regla.onNode(isToggleable() and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        firmar(enDialogo("Firma del cliente aquí, con el dedo"))
        enDialogo("Recibí").performScrollTo().performClick()
        regla.esperarQue { ShadowToast.getTextOfLatestToast() == "Devolución entregada." }
        // A delivered return leaves the list, so the client's name disappears from the screen.
        regla.esperarQue { regla.onAllNodes(hasText("Elena Ruiz")).fetchSemanticsNodes().isEmpty() }
        val dev = fila("returns", "rt-1")
        // The server row is marked delivered, signed by the client and placed at the simulated
        // latitude.
        assertEquals(listOf("entregada", "Elena Ruiz", 10.5), listOf(dev["estado"], dev["firmante"], dev["lat"]))
        // The client hands the 10 USD to the collector: 30 in cash before, 40 after.
        assertEquals(40.0, fila("agents", "ag-1")["caja_usd"])
    }

    @Test
    fun firmarUnCompromisoDePagoQueSaleEnLaAgendaDeEseDia() {
        val api = entrarComo("asesor@zion.test", "Asesor123!")
        // The dialog shows first; the lambda that receives its result sets firmado, which swaps
        // the content to AgendaScreen on the same api.
        regla.setContent {
            // As the payment modal opens it (CobroModalKt.2.kt), then the agenda tab.
            var firmado by remember { mutableStateOf<String?>(null) }
            // The 5.0 passed here is what reappears as monto_usd on the new server row.
            if (firmado == null) CompromisoDialog("cl-3", "Rosa Díaz", 5.0, null, api, {}) { firmado = it }
            else AgendaScreen(api, false)
        }
        // Mañana plus 10am give vence_at tomorrow at 10:00 with offset -04:00.
        enDialogo("Mañana").performClick()
        enDialogo("10am").performClick()
        enDialogo("Nota (opcional) — ej. \"cobra el sábado\"").performTextInput("Cobra en el mercado")
        firmar(enDialogo("Firma del cliente aquí, con el dedo"))
        enDialogo("Firmar y guardar").performScrollTo().performClick()
        // Waits until the row with this note exists on the server, then reads it once for the
        // checks.
        regla.esperarQue { filas("commitments").any { it["nota"] == "Cobra en el mercado" } }
        val cm = filas("commitments").single { it["nota"] == "Cobra en el mercado" }
        assertEquals(listOf(5.0, "${LocalDate.now().plusDays(1)}T10:00:00-04:00", "Rosa Díaz", true),
            listOf(cm["monto_usd"], cm["vence_at"], cm["firmante"], cm["firmado"]))

        // Tomorrow's agenda lists the new commitment with its amount shown as 5,00 USD.
        regla.onNodeWithContentDescription("Día siguiente").performClick()
        esperar("Cobra en el mercado")
        regla.onNodeWithText("5,00 USD").assertExists()
    }
}
