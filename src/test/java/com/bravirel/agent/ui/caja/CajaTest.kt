/*
 * Exercises the collector's cash tab, the pending-cut notice, the offline notices and the
 * queued-payment sender against ServidorDePrueba, mostly through Compose under Robolectric.
 * Payments are made directly with EnvioCobros.cobrar, which sends them at once or saves them to
 * ColaCobros when hayInternet is false. The tests then check what the screens show and what
 * reached the server's tables. The session comes from the application object, so the screens, the
 * queue and background work all read the same login the test made.
 */
package com.bravirel.agent.ui.caja

import com.bravirel.agent.esperarQue
import com.bravirel.agent.reglaDePantalla
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.ZionAgentApp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.DatosCobro
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.EstadoCorte
import com.bravirel.agent.data.ResultadoCobro
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.bravirel.agent.ui.comun.AvisoCobrosDeOtraCuenta
import com.bravirel.agent.ui.comun.AvisoSinConexion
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
import org.robolectric.annotation.Config

/** The collector's cash tab and its notices, driven from the screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CajaTest {
    @get:Rule val regla = reglaDePantalla()
    /**
     * A getter, so each use asks ApplicationProvider again; the application is also cast to
     * ZionAgentApp to reach its session.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var sm: SessionManager
    private lateinit var api: ApiClient

    @Before fun antes() {
        ServidorDePrueba.preparar()
        // The application's own SessionManager rather than a new one, so components that take it
        // from the app see this login.
        sm = (ctx as ZionAgentApp).sessionManager
        api = ApiClient(sm)
    }

    /**
     * Both advisor accounts used here log in with the same password.
     */
    private fun entrar(email: String) = runBlocking { api.login(email, "Asesor123!").getOrThrow() }

    /** María (asesor2) collects on Carmen Vega's first instalment (20 USD due today). */
    private fun cobrar(monto: Double, hayInternet: Boolean) = runBlocking {
        // Builds a cash USD payment on instalment 1 of loan ln-7-c1 for client cl-7, using ids
        // that are only non-null after entrar. hayInternet chooses between sending now (Asentado)
        // and saving to the queue (Guardado).
        EnvioCobros.cobrar(ctx, api, DatosCobro(sm.userId!!, sm.agentId!!, "ln-7-c1", "cl-7", "Carmen Vega", 1, monto, "USD", "cash",
            null, null, null, null), hayInternet)
    }

    private fun esperar(texto: String) = regla.esperarQue { hay(texto) }

    /**
     * Counts matches over all nodes, so several matches are fine and it never throws.
     */
    private fun hay(texto: String) = regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun veoMiCajaACiegasConLosCobrosDeHoyYSinSenalSuCopia() {
        entrar("asesor2@zion.test")
        // Sent right away, so the server counts it together with the payment already seeded.
        assertTrue(cobrar(20.0, true) is ResultadoCobro.Asentado)
        val abierta = mutableStateOf(true)
        regla.setContent { if (abierta.value) ArqueoCajaScreen(api, sm) }
        esperar("Carmen Vega")
        esperar("Tienes movimientos de caja desde tu último corte")
        // The seeded payment plus this one. The blind count shows how many payments there are but
        // never their total, 12 + 20 = 32 USD.
        assertTrue(hay("2 cobros desde tu último corte."))
        assertFalse(hay("32,00 USD"))

        // Reopened with no signal: the copy saved on the phone, with its time.
        abierta.value = false
        // Removing the screen and waiting for idle ends its composition, so reopening it loads
        // again from scratch.
        regla.waitForIdle()
        ServidorDePrueba.caido(true)
        // With the server down and no connection, the reopened tab can only show the copy saved on
        // the phone; finally brings the server back even if an assertion fails.
        try {
            ServidorDePrueba.conInternet(false)
            abierta.value = true
            esperar("sin conexión; se actualiza sola al volver la señal")
            esperar("Carmen Vega")
            assertFalse(hay("32,00 USD"))
        } finally { ServidorDePrueba.caido(false) }
    }

    @Test fun envioMiCorteYVeoQueMeFalta() {
        entrar("asesor2@zion.test")
        regla.setContent { ArqueoCajaScreen(api, sm) }
        esperar("Tienes movimientos de caja")
        regla.onNodeWithText("Hacer mi corte").performClick()
        // 10 USD counted against the 12 USD the system holds for this advisor.
        regla.onNodeWithText("Efectivo contado").performTextInput("10")
        regla.onNodeWithText("Continuar").performClick()
        esperar("Vas a enviar que contaste 10,00 USD")
        regla.onNodeWithText("Confirmar: conté 10,00 USD").performClick()
        // 12 − 10 = 2 USD short, and the server stores the cut as faltante with the counted
        // amount.
        esperar("Te faltan 2,00 USD")
        assertTrue(hay("El sistema dice: 12,00 USD"))
        val corte = JsonParser.parseString(ServidorDePrueba.filas("cortes")).asJsonArray
            .map { it.asJsonObject }.single { it["agent_id"].asString == "ag-2" }
        assertEquals("faltante", corte["resultado"].asString)
        assertEquals(10.0, corte["efectivo_contado_usd"].asDouble, 0.001)
    }

    @Test fun elAvisoDeCortePendienteLlevaACajaYCambiaAlEnviarlo() {
        entrar("asesor2@zion.test")
        // The state comes from the server, so the notice renders exactly what the app would get
        // after login.
        val estado = mutableStateOf<EstadoCorte?>(runBlocking { api.fetchPuedeTrabajar().getOrThrow() })
        var aCaja = 0
        var aRuta = 0
        regla.setContent { AvisoCortePendiente(estado.value, { aCaja++ }, { aRuta++ }) }
        esperar("Hasta entonces no puedes empezar tu jornada, pero sí cobrar.")
        regla.onNodeWithText("Hacer mi corte").performClick()
        regla.onNodeWithText("Seguir cobrando").performClick()
        // Each button fired its own callback once.
        assertEquals(1 to 1, aCaja to aRuta)

        // Sending the cut changes the server's answer; fetching it again into estado recomposes
        // the notice.
        runBlocking { api.enviarCorte(12.0, null).getOrThrow() }
        estado.value = runBlocking { api.fetchPuedeTrabajar().getOrThrow() }
        esperar("espera que tu supervisor lo cierre. Puedes seguir cobrando.")
        // Once a cut is sent, the button to make one is gone.
        assertFalse(hay("Hacer mi corte"))
    }

    @Test fun desdeMiCajaAbroMiHistorialYUnRecibo() {
        entrar("asesor@zion.test")
        regla.setContent { ArqueoCajaScreen(api, sm) }
        regla.onNodeWithText("Mi historial de cobros").performClick()
        esperar("Cobrado en el período")
        esperar("Ana Torres")
        regla.onNodeWithText("Ana Torres").performClick()
        esperar("Fecha y hora")
        // The receipt shows the amount received in VES and the rate used to convert it.
        assertTrue(hay("Recibido: 1,116.90 VES · tasa 37.23"))
        regla.onNodeWithContentDescription("Atrás").performClick()
        esperar("Mi caja")
    }

    @Test fun envioAhoraMisCobrosGuardadosYReconozcoElRechazado() {
        entrar("asesor2@zion.test")
        // Both payments are saved offline. 20 USD fits the instalment, while 200 USD exceeds what
        // the client owes and is rejected when sent. Only the good payment's key is kept.
        val bueno = (cobrar(20.0, false) as ResultadoCobro.Guardado).cobro.llave
        cobrar(200.0, false)
        regla.setContent { ArqueoCajaScreen(api, sm) }
        esperar("Cobros pendientes de enviar")
        // The saved payments block the cut until they are sent.
        assertTrue(hay("Envía primero tus cobros guardados (2 por enviar)"))
        regla.onNodeWithText("Enviar ahora").performClick()
        esperar("1 cobro rechazado: mira el motivo arriba.")
        assertTrue(hay("Rechazado: El monto supera lo que debe el cliente"))
        // The payments dump is searched as raw text, so this only shows that the key appears
        // somewhere in it.
        assertTrue(ServidorDePrueba.filas("payments").contains(bueno))
        // Entendido clears the rejected entry from the screen.
        regla.onNodeWithText("Entendido").performClick()
        regla.esperarQue { !hay("Rechazado:") }
    }

    @Test fun alVolverLaRedElTrabajoDeFondoEnviaLaCola() {
        // A test WorkManager with a synchronous executor, so the worker runs inline as soon as its
        // constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        entrar("asesor2@zion.test")
        val llave = (cobrar(20.0, false) as ResultadoCobro.Guardado).cobro.llave
        EnvioCobros.programarSiHay(ctx, sm.userId)
        // Unique work named envio_cobros; single fails if scheduling produced more than one entry.
        val trabajo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("envio_cobros").get().single()
        // The work is ENQUEUED and nothing is on the server yet, because it waits for its
        // constraints.
        assertEquals(WorkInfo.State.ENQUEUED, trabajo.state)
        assertFalse(ServidorDePrueba.filas("payments").contains(llave))

        // Marking every constraint met lets the worker send the queue.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(trabajo.id)
        // Waits until the worker marks the queued entry enviado.
        regla.esperarQue { ColaCobros.de(ctx).obtener(llave)?.estado == "enviado" }
        assertTrue(ServidorDePrueba.filas("payments").contains(llave))
    }

    @Test fun sinSenalElAvisoCuentaLosGuardadosYAlVolverSeEnvian() {
        entrar("asesor2@zion.test")
        // Sent before the outage, to check afterwards that the server keeps it.
        val previo = (cobrar(5.0, true) as ResultadoCobro.Asentado).paymentId!!
        ServidorDePrueba.caido(true)
        ServidorDePrueba.conInternet(false)
        val llave = (cobrar(20.0, false) as ResultadoCobro.Guardado).cobro.llave
        // A queued payment owned by another user, which this session counts separately and must
        // not send.
        ColaCobros.de(ctx).agregar(CobroEnCola(llave = "de-carlos", dueno = "su-asesor", estado = "pendiente", monto = 5.0))
        regla.setContent {
            Column {
                AvisoSinConexion(api, sm, true)
                AvisoCobrosDeOtraCuenta(sm)
            }
        }
        // Only this account's saved payment is counted in the offline notice.
        esperar("Sin conexión · 1 cobro guardado en este teléfono: se envían al volver la señal")
        assertTrue(hay("Hay 1 cobro guardado de otra cuenta en este teléfono."))

        // The server comes back with what it had before the outage, and the saved payment lands there.
        ServidorDePrueba.caido(false)
        ServidorDePrueba.conInternet(true)
        // Both must hold: the offline notice is gone and the saved payment reached the server.
        regla.esperarQue { !hay("Sin conexión") && ServidorDePrueba.filas("payments").contains(llave) }
        assertTrue(ServidorDePrueba.filas("payments").contains(previo))
        // The other account's entry is still held on the phone after the resend.
        assertTrue(hay("Hay 1 cobro guardado de otra cuenta"))
    }
}
