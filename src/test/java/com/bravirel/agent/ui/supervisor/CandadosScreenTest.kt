/*
 * Checks that a lock the collector asks for reaches the supervisor's lock screen and is resolved
 * there. The request is made through the collector's own client before the screen is composed, so
 * it is already pending when the screen loads. The rows of lock_requests on the server show
 * whether refusing is blocked and whether approving is kept.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.reglaDePantalla
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CandadosScreenTest {
    @get:Rule val regla = reglaDePantalla()

    @Before
    fun antes() = ServidorDePrueba.preparar()

    @Test
    fun elCandadoQuePideElAsesorSeApruebaAqui() {
        runBlocking {
            // Made through the app's client as the collector, so the request enters the same way
            // the route screen's "Pedir candado" sends it.
            entrarComo("asesor@zion.test", "Asesor123!").solicitarCandado("cl-2", "Diez días sin pagar").getOrThrow()
        }
        val api = supervisor()
        regla.setContent { CandadosScreen(api) }
        regla.esperar("José Medina")
        regla.onNodeWithText("José Medina").performClick()

        // Not approving needs a reason: the server's message shows and nothing is resolved.
        regla.onNodeWithText("No aprobar").performClick()
        regla.esperar("Escribe por qué rechazas el candado.")
        assertTrue(ServidorDePrueba.filas("lock_requests").contains("\"estado\":\"pendiente\""))

        // With a reason typed, the request can now be approved, and the screen ends with no
        // pending locks left.
        regla.onNode(hasSetTextAction()).performTextInput("El cliente ya viene a pagar")
        regla.onNodeWithText("Aprobar candado").performClick()
        regla.esperar("Candado aprobado.")
        regla.esperar("No hay candados por aprobar.")
        assertTrue(ServidorDePrueba.filas("lock_requests").contains("\"estado\":\"aprobado\""))
    }
}
