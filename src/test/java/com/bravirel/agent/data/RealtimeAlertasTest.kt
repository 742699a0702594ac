package com.bravirel.agent.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The guard's live channel against the stand-in's realtime socket (ServidorSupabaseTest shows an
 *  alert waking it): only healthy once the server's probe came back, and deaf to others' alerts. */
@RunWith(RobolectricTestRunner::class)
class RealtimeAlertasTest {
    @Before fun preparar() = ServidorDePrueba.preparar()

    private fun esperar(condicion: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            assertTrue("no llegó a tiempo", System.currentTimeMillis() < hasta)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun elCanalSeVerificaConLaPruebaYSoloOyeLasAlertasPropias() {
        val api = ApiClient(SessionManager(ApplicationProvider.getApplicationContext<Context>()))
        val aviso = runBlocking {
            api.login("asesor@zion.test", "Asesor123!").getOrThrow()
            api.fetchMiAvisoAlertas().getOrThrow()
        }
        val temas = AvisoDeAlertas.temasValidos(aviso)
        assertEquals(1, temas.size)
        val avisos = AtomicInteger()
        val uniones = AtomicInteger()
        val canal = RealtimeAlertas(temas, aviso.evento!!, aviso.eventoPrueba!!, { avisos.incrementAndGet() }, { uniones.incrementAndGet() })
        canal.iniciar()
        try {
            esperar { uniones.get() == 1 }
            assertFalse(canal.estaSano())
            // Someone listens now: the server's probe comes back on the channel and signs it.
            assertNull(runBlocking { api.probarMiAvisoAlertas().getOrThrow() }.motivo)
            esperar { canal.estaSano() }
            // Another collector's alert goes to another channel.
            ServidorDePrueba.crearAlerta("asesor2@zion.test", "Equipo desenrolado", "critical")
            Thread.sleep(300)
            assertEquals(0, avisos.get())
        } finally {
            canal.detener()
        }
    }
}
