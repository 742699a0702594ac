package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a payment rests on: offline limits, the conversion to USD, and the queue. */
class EnviadorCobrosTest {
    private class Memoria : AlmacenClaves {
        val m = HashMap<String, String>()
        override fun escribir(clave: String, valor: String?) { if (valor == null) m.remove(clave) else m[clave] = valor }
        override fun leer(clave: String) = m[clave]
    }

    private object Reloj0 : Reloj {
        override fun ahoraMs() = 1_000_000L
        override fun elapsedMs() = 1_000_000L
    }

    /** A server that answers every call with [respuesta] and keeps what it was sent. */
    private class Servidor(var respuesta: (String) -> RespuestaRpc) : ServidorCobros {
        val llamadas = mutableListOf<Pair<String, Any?>>()
        override suspend fun llamar(fn: String, payload: Any?, topeSeg: Long?): RespuestaRpc {
            llamadas += fn to payload
            return respuesta(fn)
        }
    }

    private fun datos(monto: Double, moneda: String = "USD", tasa: Double? = null) = DatosCobro(
        "u1", "ag-1", "q1", "cl-1", "Ana", 4, monto, moneda, "cash", null, tasa, null, null,
    )

    @Test
    fun sinConexionSeGuardaConSuEstimadoHastaLosLimites() = runBlocking {
        val cola = ColaCobros(Memoria(), Reloj0)
        val servidor = Servidor { RespuestaRpc(fallo = IOException("no debe llamarse")) }
        val enviador = EnviadorCobros(cola, servidor, Reloj0)
        cola.guardarLimitesCrudos("""{"max_pendientes":3,"max_monto_usd":150}""")

        val usd = enviador.cobrar(datos(40.0), hayInternet = false) as ResultadoCobro.Guardado
        assertEquals("pendiente", usd.cobro.estado)
        assertTrue(usd.cobro.diferido)
        // Another currency is measured in USD with the rate seen on the phone: 3650 VES at 36.5.
        val ves = enviador.cobrar(datos(3650.0, "VES", 36.5), hayInternet = false) as ResultadoCobro.Guardado
        assertEquals(100.0, ves.cobro.montoUsdEstimado!!, 1e-9)
        // Without a rate it cannot be measured against the limit, so it is not kept.
        assertTrue((enviador.cobrar(datos(500.0, "COP"), hayInternet = false) as ResultadoCobro.NoCabe).motivo.contains("tasa de COP"))
        // 40 + 100 + 20 passes the 150 USD limit; 10 more fits, and then the count is full.
        assertTrue((enviador.cobrar(datos(20.0), hayInternet = false) as ResultadoCobro.NoCabe).motivo.contains("150,00 USD"))
        enviador.cobrar(datos(10.0), hayInternet = false) as ResultadoCobro.Guardado
        assertTrue((enviador.cobrar(datos(0.01), hayInternet = false) as ResultadoCobro.NoCabe).motivo.contains("máximo sin conexión es 3"))
        assertEquals(3, cola.sinEnviarDe("u1").size)
        assertTrue(servidor.llamadas.isEmpty())
    }

    @Test
    fun conConexionSeAsientaSeRechazaOQuedaEnColaSiFallaLaRed() = runBlocking {
        val cola = ColaCobros(Memoria(), Reloj0)
        val servidor = Servidor { fn ->
            if (fn == "rpc_record_payment") RespuestaRpc(200, """{"payment_id":"p1"}""") else RespuestaRpc(200, """{"numero":"R-9"}""")
        }
        val enviador = EnviadorCobros(cola, servidor, Reloj0)

        val a = enviador.cobrar(datos(744.6, "VES", 37.23), hayInternet = true) as ResultadoCobro.Asentado
        assertEquals("p1", a.paymentId)
        assertEquals("R-9", EnvioCobros.reciboDe(a, datos(744.6, "VES", 37.23)).numero)
        // The amount goes in its own currency with the rate applied; USD always with rate 1.
        val p = servidor.llamadas.first().second as RecordPaymentParams
        assertEquals(listOf<Any>(744.6, 37.23, "VES"), listOf(p.amountVes, p.exchangeRate, p.currencyCode))
        enviador.cobrar(datos(30.0, "USD", 36.5), hayInternet = true)
        assertEquals(1.0, (servidor.llamadas[2].second as RecordPaymentParams).exchangeRate, 0.0)
        assertTrue(cola.items.value.isEmpty())
        // Another currency with no rate is not sent online either: at rate 1 it would count as dollars.
        assertTrue(enviador.cobrar(datos(500.0, "COP"), hayInternet = true) is ResultadoCobro.NoCabe)
        assertEquals(4, servidor.llamadas.size)

        servidor.respuesta = { RespuestaRpc(400, """{"code":"P0001","message":"La cuota ya está pagada"}""") }
        assertEquals("La cuota ya está pagada", (enviador.cobrar(datos(30.0), hayInternet = true) as ResultadoCobro.Rechazado).motivo)
        assertTrue(cola.items.value.isEmpty())

        // A network failure keeps it in the queue, to be sent later.
        servidor.respuesta = { RespuestaRpc(fallo = IOException("sin red")) }
        val g = enviador.cobrar(datos(30.0), hayInternet = true) as ResultadoCobro.Guardado
        assertTrue(g.cobro.diferido)
        assertEquals(listOf("pendiente"), cola.sinEnviarDe("u1").map { it.estado })
    }
}
