/*
 * Tests the team cash tab against the test server, composed as MainActivity does for the
 * supervisor role. The tests set up state first through the app's client logged in as a collector
 * or as the supervisor: deliveries, cash cuts, closings and confirmations. Only then is the screen
 * opened, so the data is already there when it loads. Each test drives dialogs through tocar,
 * escribir and enDialogo, then checks the server's rows, read as JSON through fila or as raw text.
 * The last test swaps in a camera and a GPS fix so the supervisor's own closing can attach two
 * photos.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.esperarQue
import com.bravirel.agent.esperarTexto
import com.bravirel.agent.reglaDePantalla
import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La caja del equipo (pestaña 1 del supervisor) contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
class EntregasScreenTest {
    @get:Rule val regla = reglaDePantalla()

    @Before
    fun antes() = ServidorDePrueba.preparar()

    /**
     * Each call builds a new client and logs it in blocking, so the caller can use it right away.
     */
    private fun como(email: String, clave: String) =
        ApiClient(SessionManager(ApplicationProvider.getApplicationContext())).also { runBlocking { it.login(email, clave).getOrThrow() } }

    private fun asesor() = como("asesor@zion.test", "Asesor123!")
    private fun supervisor() = como("supervisor@zion.test", "Super123!")

    /** Como en MainActivity: la pestaña Caja del rol "supervisor". */
    private fun abrir(api: ApiClient = supervisor()) = regla.setContent { EntregasScreen(api, true) }

    private fun esperar(texto: String) = regla.esperarTexto(texto)

    /**
     * Takes the first node whose text contains the words, and scrolls it into view before
     * clicking, since the tab is a long list.
     */
    private fun tocar(texto: String) = regla.onAllNodes(hasText(texto, substring = true)).onFirst().performScrollTo().performClick()
    /**
     * Exact text and only inside a dialog, because labels such as Devolver or Enviar cierre also
     * appear on the screen behind the dialog.
     */
    private fun enDialogo(texto: String) = regla.onNode(hasText(texto) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Picks the editable field whose label contains those words.
     */
    private fun escribir(texto: String, campo: String) =
        regla.onNode(hasSetTextAction() and hasText(campo, substring = true)).performTextInput(texto)

    /**
     * Parses all rows of the table and returns the one with that id; an unknown id fails the test.
     */
    private fun fila(tabla: String, id: String) = JsonParser.parseString(ServidorDePrueba.filas(tabla)).asJsonArray
        .map { it.asJsonObject }.first { it["id"].asString == id }

    @Test
    fun confirmarUnaEntregaContandoYDevolverOtra() {
        // Two collectors declare deliveries before the tab opens, so both are waiting for the
        // supervisor.
        val carlos = runBlocking { asesor().declararEntregaCaja(20.0, null).getOrThrow() }
        val maria = runBlocking { como("asesor2@zion.test", "Asesor123!").declararEntregaCaja(12.0, null).getOrThrow() }
        abrir()
        esperar("Carlos Pérez")
        tocar("Carlos Pérez")
        // The cash counted matches the 20.0 declared, so confirming signs the delivery.
        escribir("20", "Efectivo que recibiste")
        enDialogo("Confirmar")
        esperar("Entrega firmada.")
        tocar("María Gómez")
        // The first Devolver asks for a reason and the second sends the rejection; the reason ends
        // up in motivo_rechazo.
        enDialogo("Devolver")
        escribir("Faltan billetes", "Motivo")
        enDialogo("Devolver")
        esperar("Entrega rechazada.")
        assertEquals("confirmada", fila("cash_deliveries", carlos.deliveryId!!)["estado"].asString)
        assertEquals("Faltan billetes", fila("cash_deliveries", maria.deliveryId!!)["motivo_rechazo"].asString)
    }

    @Test
    fun cerrarElCorteQueElAsesorEnvio() {
        // The collector sends a cut of 25.0, and the supervisor's closing button shows the
        // shortage worked out from it.
        val corte = runBlocking { asesor().enviarCorte(25.0, "").getOrThrow() }
        abrir()
        esperar("Tocar para contar y cerrar el corte")
        tocar("Tocar para contar y cerrar el corte")
        enDialogo("Cerrar con faltante de 5,00 USD")
        esperar("Corte X de Carlos Pérez cerrado.")
        assertEquals("cerrado", fila("cortes", corte.corteId!!)["estado"].asString)
    }

    @Test
    fun forzarElCorteDeQuienLoDebe() {
        abrir()
        esperar("Deben su corte")
        tocar("Forzar cierre")
        escribir("No envió su corte de ayer", "Motivo")
        enDialogo("Forzar cierre")
        esperar("Caja de María Gómez cerrada por decisión tuya.")
        val cortes = ServidorDePrueba.filas("cortes")
        // The raw rows are passed as the message, so a failure shows what was stored.
        assertTrue(cortes, cortes.contains("\"forzado\":true") && cortes.contains("\"nota\":\"No envió su corte de ayer\""))
    }

    @Test
    fun pedirUnCorteZ() {
        abrir()
        esperar("Pedir un corte Z a un asesor")
        tocar("Pedir un corte Z a un asesor")
        enDialogo("Carlos Pérez")
        escribir("Cierre de semana", "Motivo")
        enDialogo("Pedir")
        esperar("Corte Z pedido por Luis Rojas")
        val z = ServidorDePrueba.filas("z_requests")
        // The Z request names the collector picked in the dialog (agent id ag-1) and keeps the
        // reason typed.
        assertTrue(z, z.contains("\"agent_id\":\"ag-1\"") && z.contains("\"motivo\":\"Cierre de semana\""))
    }

    @Test
    fun aclararUnSobrante() {
        val corte = runBlocking { asesor().enviarCorte(40.0, "").getOrThrow() }
        val api = supervisor()
        // Both sending and closing declare 40.0, which leaves a surplus that the tab lists until
        // it is explained.
        runBlocking { api.cerrarCorte(corte.corteId!!, 40.0, null).getOrThrow() }
        abrir(api)
        esperar("Sobrantes por aclarar")
        tocar("Resolver sobrante")
        enDialogo("Error de conteo")
        escribir("Contó dos veces un billete", "Qué pasó")
        enDialogo("Resolver")
        esperar("Sobrante de Carlos Pérez aclarado.")
        // The surplus's resolution type is stored in the cut's sobrante object.
        assertEquals("error_de_conteo", fila("cortes", corte.corteId!!)["sobrante"].asJsonObject["resolucion_tipo"].asString)
    }

    @Test
    fun gestionarUnaDiscrepancia() {
        val entrega = runBlocking { asesor().declararEntregaCaja(20.0, null).getOrThrow() }
        val api = supervisor()
        // Confirming 18.0 against the 20.0 declared leaves a 2.0 difference, which the tab flags
        // as FALTAN.
        runBlocking { api.confirmarEntrega(entrega.deliveryId!!, 18.0, null).getOrThrow() }
        abrir(api)
        esperar("FALTAN")
        tocar("Llamar")
        // Read straight from the activity; the dial Intent carries the collector's number.
        val llamada = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, llamada.action)
        assertEquals("tel:+584141112233", llamada.dataString)
        tocar("Anotar")
        escribir("Dice que contó mal", "¿Qué pasó?")
        enDialogo("Hablé con el asesor")
        enDialogo("Guardar")
        // The follow-up note and its author show on the card before the discrepancy is resolved.
        esperar("Último seguimiento: Dice que contó mal (Luis Rojas)")
        tocar("Resolver")
        enDialogo("Error de conteo")
        escribir("Eran 18", "Cómo se resolvió")
        enDialogo("Resolver")
        esperar("Discrepancia resuelta.")
        val d = ServidorDePrueba.filas("discrepancies")
        assertTrue(d, d.contains("\"estado\":\"resuelta\"") && d.contains("\"contactado\":true"))
    }

    @Test
    fun cerrarMiCajaConLasDosFotos() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants fine location and enables GPS with a last-known fix stamped with the current
        // time, so the closing screen has a recent position to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 10.5; longitude = -66.9; time = System.currentTimeMillis()
        })
        // La cámara: escribe una foto en el archivo que le pasan y responde que sí.
        val camara = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(codigo: Int, contrato: ActivityResultContract<I, O>, entrada: I, opciones: ActivityOptionsCompat?) {
                app.contentResolver.openOutputStream(entrada as Uri)!!.use {
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                dispatchResult(codigo, true)
            }
        }
        val dueno = object : ActivityResultRegistryOwner { override val activityResultRegistry = camara }
        val api = supervisor()
        // Provides the registry through LocalActivityResultRegistryOwner, so launchers built
        // inside EntregasScreen go to the fake camera instead of a real activity.
        regla.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides dueno) { EntregasScreen(api, true) } }
        esperar("Cerrar mi caja")
        tocar("Cerrar mi caja")
        esperar("Foto del efectivo")
        tocar("Tomar la foto")
        esperar("Tomarla otra vez")
        tocar("Tomar la foto")
        // Both photos are taken only when two "Tomarla otra vez" labels exist, one for each photo.
        regla.esperarQue { regla.onAllNodes(hasText("Tomarla otra vez")).fetchSemanticsNodes().size == 2 }
        escribir("125.50", "Total contado")
        escribir("Todo en orden", "Nota")
        tocar("Enviar cierre")
        // The first Enviar cierre is on the screen and opens the confirmation; the one in the
        // dialog sends it.
        enDialogo("Enviar cierre")
        esperar("Caja cerrada.")
        // The closing just sent is the last row of supervisor_closings; "125.50" is stored as
        // 125.5.
        val cierre = JsonParser.parseString(ServidorDePrueba.filas("supervisor_closings")).asJsonArray.last().asJsonObject
        assertEquals(125.5, cierre["contado_usd"].asDouble, 0.001)
        assertEquals("Todo en orden", cierre["nota"].asString)
        assertTrue(cierre["foto_planilla"].asString.contains("/planilla-"))
    }
}
