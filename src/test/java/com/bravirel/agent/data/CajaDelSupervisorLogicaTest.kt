/*
 * Pure JVM tests of the supervisor's side. CierreCorteLogica splits a counted amount between what
 * is signed against the delivery and the surplus, labels the close button and filters open
 * surpluses. CajaSupervisorLogica parses amounts, builds the day options, checks both photos and
 * reads the server's answer to a close.
 */
package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

/** Las reglas del cierre de cortes y del cierre de caja del supervisor. */
class CajaDelSupervisorLogicaTest {

    @Test
    fun elCierreDeUnCorteSeparaLoFirmadoDelSobrante() {
        val conEntrega = CortePorCerrar(corteId = "co", entregaId = "e", efectivoSistemaUsd = 100.0, efectivoContadoUsd = 120.0, resultado = "sobrante")
        // System 100, counted 120: 100 goes to the delivery and 20 is surplus. A count of 80 signs
        // 80 with no surplus, and without entregaId all 15 is surplus.
        assertEquals(CierreCorteLogica.Reparto(100.0, 20.0), CierreCorteLogica.reparto(conEntrega, 120.0))
        assertEquals(CierreCorteLogica.Reparto(80.0, 0.0), CierreCorteLogica.reparto(conEntrega, 80.0))
        assertEquals(CierreCorteLogica.Reparto(null, 15.0), CierreCorteLogica.reparto(conEntrega.copy(entregaId = null), 15.0))
        // 100.004 lies within the tolerance and reads as balanced. 95 gives a 5,00 shortfall with
        // a comma decimal, and a null count gets the no-data tone.
        assertEquals("Cuadra · cerrar", CierreCorteLogica.botonCierre(conEntrega, 100.004, true).texto)
        assertEquals("Cerrar con faltante de 5,00 USD", CierreCorteLogica.botonCierre(conEntrega, 95.0, true).texto)
        assertEquals(CorteACiegasLogica.Tono.SIN_DATO, CierreCorteLogica.botonCierre(conEntrega, null, true).tono)
        // The surplus of a cut still open is settled by closing that cut first.
        val equipo = listOf(AsesorCortes(porCerrar = listOf(conEntrega), sobrantesAbiertos = listOf(SobranteAbierto("co"), SobranteAbierto(null))))
        // Of the two open surpluses, only the one with no cut id is listed, because co is still in
        // porCerrar.
        assertEquals(1, CierreCorteLogica.sobrantesAbiertos(equipo).size)
        assertTrue(CierreCorteLogica.corteSinCerrar(SobranteAbierto("co"), equipo))
        assertFalse(CierreCorteLogica.puedeResolver("inventado", "nota"))
        // A pending Z request blocks asking for another one.
        assertFalse(CierreCorteLogica.puedePedirZ(AsesorCortes(agentId = "ag", zPedidoPendiente = PedidoZ())))
    }

    @Test
    fun elCierreDeCajaSoloSaleCompletoYElServidorDecide() {
        // Dots group thousands and the comma is the decimal separator; "1,250" and negatives read
        // as null.
        assertEquals(1250.25, CajaSupervisorLogica.leerMonto("1.250,25")!!, 0.0)
        assertNull(CajaSupervisorLogica.leerMonto("1,250"))
        assertNull(CajaSupervisorLogica.leerMonto("-5"))
        val mi = MiCierreSupervisor(diaHoy = "2025-05-10", puedeCerrarHoy = true, cerroHoy = false, diasPendientes = listOf("2025-05-10", "2025-05-08"))
        val puede = CajaSupervisorLogica.estado(mi) as EstadoCierre.Puede
        // The options come oldest first, and the flag is true only for the day equal to diaHoy.
        assertEquals(listOf(OpcionDiaCierre("2025-05-08", false), OpcionDiaCierre("2025-05-10", true)), puede.opciones)
        assertEquals(EstadoCierre.YaCerrado, CajaSupervisorLogica.estado(mi.copy(cerroHoy = true, diasPendientes = null)))

        val ahora = Instant.parse("2025-05-10T20:00:00Z")
        val foto = FotoParaCierre(ByteArray(1), ahora.minusSeconds(600), 10.5, -66.9)
        // Both photos are 600 s old with a real place, so with an amount and today's day nothing
        // is missing. With 2 passed as the limit, a 3-hour-old planilla and a 0,0 location each
        // add one message, efectivo first.
        assertEquals(emptyList<String>(), CajaSupervisorLogica.faltantes(foto, foto, "125.50", "2025-05-10", ahora, 2, "America/Caracas"))
        assertEquals(
            listOf("La foto del efectivo no tiene lugar: tómala de nuevo", "La foto de la planilla ya es muy vieja: tómala de nuevo"),
            CajaSupervisorLogica.faltantes(foto.copy(lat = 0.0, lng = 0.0), foto.copy(tomadaAt = ahora.minusSeconds(3 * 3600)), "125.50", "2025-05-10", ahora, 2, "America/Caracas"),
        )
        // A fake-location flag rejects the place even when the coordinates are good.
        assertFalse(CajaSupervisorLogica.ubicacionSirve(10.5, -66.9, 1000, esFalsa = true))

        // A 200 with a JSON string is the new close id. A P0001 naming the planilla becomes a
        // rejected photo of that kind, and a 401 is an expired session.
        assertEquals(ResultadoEnvioCierre.Cerrado("cierre-123"), CajaSupervisorLogica.interpretarEnvio(RespuestaRpc(200, "\"cierre-123\"")))
        val rechazo = CajaSupervisorLogica.interpretarEnvio(RespuestaRpc(400, """{"code":"P0001","message":"La foto de la planilla es muy vieja"}"""))
        assertEquals(FotoCierre.PLANILLA, (rechazo as ResultadoEnvioCierre.FotoRechazada).foto)
        assertEquals(ResultadoEnvioCierre.SesionVencida, CajaSupervisorLogica.interpretarEnvio(RespuestaRpc(401, "")))
    }
}
