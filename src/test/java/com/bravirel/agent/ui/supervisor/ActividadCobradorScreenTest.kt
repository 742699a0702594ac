package com.bravirel.agent.ui.supervisor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.reglaDePantalla
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A collector's day, opened from Carlos's card on the team tab ("Su día"). */
@RunWith(RobolectricTestRunner::class)
class ActividadCobradorScreenTest {
    @get:Rule val regla = reglaDePantalla()

    @Before
    fun antes() = ServidorDePrueba.preparar()

    private fun abrirSuDia() {
        val api = supervisor()
        regla.setContent { EquipoScreen(api, {}, {}, true) }
        regla.esperar("Urgentes (2)")
        regla.onNode(hasSetTextAction()).performTextInput("catia")
        regla.tocar("Su día")
        // The money card on top has loaded: the sections under it stay where they are.
        regla.verHasta("Se le dio")
    }

    @Test
    fun elDiaDeUnCobradorSuDineroCarteraRutaActivosYCobros() {
        abrirSuDia()
        regla.verHasta("1. Pedro Luna")
        regla.verHasta("Bera SBR 150")
        regla.verHasta("Compromisos creados")
        // Everything above the portfolio has loaded: opening it no longer moves it off the list.
        regla.tocar("Ver su cartera")
        // Waits in place: searching the list would scroll the opened portfolio away and close it.
        regla.esperar("Elena Ruiz")
        regla.verHasta("R-000001")
        regla.tocar("Ver detalle del cobro")
        regla.esperar("Detalle del cobro")
    }

    @Test
    fun anularUnaVisitaAsignada() {
        abrirSuDia()
        regla.verHasta("1. Pedro Luna")
        regla.tocar("Anular")
        regla.onNode(hasSetTextAction()).performTextInput("Ya pagó en la oficina")
        regla.onAllNodesWithText("Anular")[1].performClick()
        regla.verHasta("Visita a Pedro Luna anulada.")
        assertEquals("anulada", fila("route_assignments", "ra-1")["estado"].asString)
    }

    @Test
    fun armarUnaRutaQueLlegaALaDelCobrador() {
        abrirSuDia()
        regla.tocar("Armar ruta")
        regla.esperar("1 ya asignada")
        // The dialog is the last root; the day's visits under it name José too.
        regla.tocar("José Medina", -1)
        regla.tocar("Ana Torres", -1)
        regla.onNodeWithText("Guardar ruta (2)").performClick()
        regla.verHasta("Se sumaron 2 visitas a su ruta de hoy.")
        val ruta = runBlocking { entrarComo("asesor@zion.test", "Asesor123!").fetchRutaHoy(null, null).getOrThrow() }
        assertEquals(
            setOf("cl-4", "cl-2", "cl-1"),
            ruta.ruta.filter { it.asignadaPorSupervisor == true }.map { it.clientId }.toSet(),
        )
    }
}
