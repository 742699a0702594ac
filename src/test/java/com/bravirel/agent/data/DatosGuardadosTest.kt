/*
 * Tests the phone's stored state against an in-memory key store and a settable clock. It covers
 * ColaCobros's queue across instances, its recovery and its pruning, then CopiaSinConexion's
 * per-account offline copies. Last, it checks how CobrosLogica.clasificar turns an RPC answer into
 * a verdict.
 */
package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** What the phone keeps between runs: the payment queue, the offline copies, and how an RPC
 *  answer decides a queued payment's fate. */
class DatosGuardadosTest {
    /**
     * A map-backed AlmacenClaves in which writing null deletes the key, so later reads give null.
     */
    private class Memoria : AlmacenClaves {
        val datos = mutableMapOf<String, String>()
        override fun escribir(clave: String, valor: String?) {
            if (valor == null) datos.remove(clave) else datos[clave] = valor
        }
        override fun leer(clave: String) = datos[clave]
    }

    /**
     * Both clocks return the same ms, so bumping ms advances wall time and elapsed time together.
     */
    private class RelojFijo(var ms: Long) : Reloj {
        override fun ahoraMs() = ms
        override fun elapsedMs() = ms
    }

    @Test
    fun laColaSobreviveAlCierreYRecuperaLoQueQuedoEnviando() {
        val almacen = Memoria()
        val reloj = RelojFijo(1_000_000_000L)
        // Two entries share key a, and the first one, in state enviando, is the one kept.
        val cola = ColaCobros(almacen, reloj)
        cola.agregar(CobroEnCola(llave = "a", dueno = "u1", estado = "enviando", cuotaId = "c1"))
        cola.agregar(CobroEnCola(llave = "a", dueno = "u1", estado = "pendiente"))
        cola.agregar(CobroEnCola(llave = "b", dueno = "u1", estado = "enviado", terminadoMs = reloj.ms))
        cola.agregar(CobroEnCola(llave = "r", dueno = "u1", estado = "rechazado", diferido = false))

        // A new instance reads what was written: the same key is kept once, the first writer wins.
        val otra = ColaCobros(almacen, reloj)
        assertEquals(listOf("a", "b", "r"), otra.items.value.map { it.llave })
        // The a left in enviando goes back to pendiente.
        otra.recuperarAlIniciar()
        assertEquals("pendiente", otra.obtener("a")!!.estado)
        // Only a is unsent for u1, since b is sent and r rejected.
        assertEquals(listOf("a"), otra.sinEnviarDe("u1").map { it.llave })
        assertTrue(otra.sinEnviarDe("otro").isEmpty())

        // Seen rejections leave; sent ones stay one day, then leave.
        otra.marcarVisto("r")
        assertNull(otra.obtener("r"))
        // The first prune keeps b, which finished at this same ms; after 86 400 001 ms, one day
        // plus 1 ms, it leaves.
        otra.podar()
        assertEquals(listOf("a", "b"), otra.items.value.map { it.llave })
        reloj.ms += 86_400_001L
        otra.podar()
        assertEquals(listOf("a"), otra.items.value.map { it.llave })

        // An unreadable stored queue does not crash: it starts empty.
        almacen.escribir("items", "{roto")
        assertTrue(ColaCobros(almacen, reloj).items.value.isEmpty())
    }

    @Test
    fun lasCopiasSinConexionSonDeUnaSolaCuenta() {
        val reloj = RelojFijo(5_000L)
        val copia = CopiaSinConexion(Memoria(), reloj)
        // The copy is stored together with the clock's ms at save time.
        assertTrue(copia.guardar("u1", CopiaSinConexion.RUTA, "{\"visitas\":1}"))
        assertEquals(CopiaGuardada("{\"visitas\":1}", 5_000L), copia.leer("u1", CopiaSinConexion.RUTA))
        // Without an account, nothing is read.
        assertNull(copia.leer(null, CopiaSinConexion.RUTA))
        // Another account on this phone wipes every copy of the previous one.
        assertNull(copia.leer("u2", CopiaSinConexion.RUTA))
        assertNull(copia.leer("u1", CopiaSinConexion.RUTA))
        // Only the last three agendas are kept.
        for (dia in 1..4) {
            // The clock moves 1 ms per save, so each agenda gets its own time; after four saves
            // the first day is gone and the fourth remains.
            reloj.ms += 1
            copia.guardar("u2", CopiaSinConexion.AGENDA, "{\"d\":$dia}", "2026-01-0$dia")
        }
        assertNull(copia.leer("u2", CopiaSinConexion.AGENDA, "2026-01-01"))
        assertEquals("{\"d\":4}", copia.leer("u2", CopiaSinConexion.AGENDA, "2026-01-04")!!.json)
    }

    @Test
    fun laRespuestaDelServidorDecideSiUnCobroSeReintentaOSeRechaza() {
        fun v(status: Int?, cuerpo: String = "", fallo: Throwable? = null, sinSesion: Boolean = false) =
            CobrosLogica.clasificar(RespuestaRpc(status, cuerpo, fallo, sinSesion))
        assertEquals(Veredicto.Ok("{}"), v(200, "{}"))
        assertEquals(Veredicto.SesionVencida, v(null, sinSesion = true))
        // An expired JWT counts as an expired session even under a 400.
        assertEquals(Veredicto.SesionVencida, v(400, "{\"code\":\"PGRST301\",\"message\":\"JWT expired\"}"))
        assertEquals(Veredicto.FuncionNoExiste, v(404, "{\"code\":\"PGRST202\"}"))
        // A thrown IOException with no status means no network, while 503 and 429 are retried.
        assertTrue(v(null, fallo = IOException("sin red")) is Veredicto.SinRed)
        assertTrue(v(503) is Veredicto.Reintentar)
        assertTrue(v(429) is Veredicto.Reintentar)
        // A missing rate means wait, while a P0001 such as an already paid quota is a rejection.
        assertTrue(v(400, "{\"message\":\"No hay tasa cargada para VES\"}") is Veredicto.Esperar)
        assertTrue(v(400, "{\"code\":\"P0001\",\"message\":\"La cuota ya está pagada\"}") is Veredicto.Rechazo)
    }
}
