/*
 * Tests the supervisor's team tab, composed with MainActivity's arguments and the seed data of the
 * test server. abrir logs in as supervisor and waits until the urgent filter shows its count,
 * which means the team cards and what each collector is missing have loaded. The tests then scroll
 * and tap through the shared helpers verHasta, tocar and esperar. Server state is checked through
 * fila, or, for dialing, through the Intents the activity started. The last test writes an offline
 * collection and its rejection through raw RPC calls before the tab opens.
 */
package com.bravirel.agent.ui.supervisor

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.OffsetDateTime

/** The supervisor's tab 0, with MainActivity's arguments, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EquipoScreenTest {
    @get:Rule val regla = reglaDePantalla()

    @Before
    fun antes() = ServidorDePrueba.preparar()

    /** Waits for the team and what each collector is missing (both are urgent in the seed). */
    private fun abrir() {
        val api = supervisor()
        regla.setContent { EquipoScreen(api, {}, {}, true) }
        // The seed has two urgent collectors, and the count appears only once both cards are
        // ready.
        regla.esperar("Urgentes (2)")
    }

    @Test
    fun lasFichasDelEquipoConLoQueFaltaFiltrosYBusqueda() {
        abrir()
        regla.onNodeWithText("2 asesores a tu cargo").assertExists()
        regla.verHasta("Sabotaje de equipo")
        regla.verHasta("Pago reportado por confirmar")
        regla.verHasta("Lleva encima")
        regla.tocar("Urgentes (2)")
        // Filtering by urgency and then searching by zone leaves only the matching collector, so
        // the other collector's name disappears from the list.
        regla.onNode(hasSetTextAction()).performTextInput("petare")
        regla.verHasta("María Gómez")
        assertEquals(0, regla.onAllNodesWithText("Carlos Pérez").fetchSemanticsNodes().size)
    }

    @Test
    fun marcarUnaAlertaDelEquipoComoAtendida() {
        abrir()
        regla.tocar("Ir a resolverla")
        regla.onNodeWithText("¿Ya atendiste esto?").assertExists()
        regla.onNodeWithText("Ya lo atendí").performClick()
        regla.verHasta("Listo: quedó marcada como atendida")
        // The alert row al-4 on the server is marked as handled, and its card leaves the list.
        assertTrue(fila("alerts", "al-4")["atendida"].asBoolean)
        assertEquals(0, regla.onAllNodesWithText("Sabotaje de equipo").fetchSemanticsNodes().size)
    }

    @Test
    fun llamarAlCobradorYAUnCliente() {
        abrir()
        regla.tocar("Llamar al cobrador")
        regla.tocar("Llamar a Miguel Sosa")
        // Drains every started Intent until the queue is empty: one dial to the collector and one
        // to the client, in either order.
        val marcados = generateSequence { shadowOf(regla.activity).nextStartedActivity }.toList()
        assertEquals(listOf(Intent.ACTION_DIAL, Intent.ACTION_DIAL), marcados.map { it.action })
        assertEquals(setOf("tel:+584241234567", "tel:+584140000006"), marcados.map { it.data.toString() }.toSet())
    }

    /** Native graphics, so that the support is decoded as a phone decodes it. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opinarSobreUnGastoYUnaGraciaConSuSoporte() {
        abrir()
        regla.verHasta("2 cuentas esperan tu aval.")
        regla.tocar("Cuentas por avalar")
        regla.esperar("Gasolina para la ruta de Catia")
        regla.tocar("Avalar")
        // Confirms in the dialog, and the expense row gs-1 moves to avalado.
        regla.onNodeWithText("Sí, avalar").performClick()
        regla.esperar("Avalaste el gasto")
        assertEquals("avalado", fila("expenses", "gs-1")["estado"].asString)

        regla.onNodeWithText("Solicitudes de gracia (1)").performClick()
        regla.esperar("Estuvo hospitalizado")
        regla.tocar("Ver soporte")
        // Waits for the support image to be decoded and shown before the viewer is closed.
        regla.esperarQue { regla.onAllNodes(hasContentDescription("Soporte de la solicitud")).fetchSemanticsNodes().isNotEmpty() }
        regla.onNodeWithText("Cerrar").performClick()
        regla.tocar("No avalar")
        regla.onNode(hasSetTextAction()).performTextInput("No trae el récipe firmado")
        // Declining needs the reason typed above; the grace row gr-1 stores no_avalada in
        // aval_estado.
        regla.onNodeWithText("Sí, no avalarla").performClick()
        regla.esperar("Dejaste tu opinión de no avalar la gracia")
        assertEquals("no_avalada", fila("grace_requests", "gr-1")["aval_estado"].asString)
    }

    @Test
    fun elEfectivoQueElServidorNoRegistro() {
        runBlocking {
            val asesor = entrarComo("asesor@zion.test", "Asesor123!")
            // The same idempotency key links the offline collection, dated an hour ago, to its
            // rejection, so the server holds one unregistered cash collection together with its
            // reason.
            asesor.rpcCrudo("rpc_cobro_sin_conexion_anotar", mapOf("p_idempotency_key" to "k-1", "p_installment_id" to "ln-2-c2",
                "p_cobrado_at" to OffsetDateTime.now().minusHours(1).toString(), "p_monto" to 30.0, "p_moneda" to "USD", "p_forma" to "cash"))
            asesor.rpcCrudo("rpc_cobro_sin_conexion_rechazado", mapOf("p_idempotency_key" to "k-1", "p_motivo" to "La cuota ya estaba pagada"))
        }
        abrir()
        // The team card sums it up as one collection from one collector, and the detail shows the
        // rejection reason and the client.
        regla.verHasta("1 cobro sin registrar de 1 asesor")
        regla.tocar("Efectivo por justificar")
        regla.verHasta("Por qué no se registró: La cuota ya estaba pagada")
        regla.onNodeWithText("José Medina").assertExists()
    }
}
