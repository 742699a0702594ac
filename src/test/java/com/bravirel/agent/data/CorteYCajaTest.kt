/*
 * Pure JVM tests of the collector's cash rules. CorteACiegasLogica builds a cut's result card and
 * decides, from the typed text and the amount confirmed earlier, whether a press asks again or
 * sends. CajaACiegas hides the balance while there are uncut moves, and CortesLogica words the
 * pending-cut notice. ConexionLogica builds the connection banner, and CobrosLogica says why a cut
 * cannot be sent yet.
 */
package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the collector's cash: the blind cut, the blind display, the pending-cut notice and the banner. */
class CorteYCajaTest {

    @Test fun elCorteCuadraSobraOFaltaSegunLoContado() {
        // The !! holds because every card built through this helper has both amounts.
        fun tarjeta(contado: Double, sistema: Double, resultado: String? = null) =
            CorteACiegasLogica.tarjetaResultado(ResultadoCorte(efectivoContadoUsd = contado, efectivoSistemaUsd = sistema, resultado = resultado))!!
        // Without the server's verdict, the difference decides, with half a cent of slack.
        assertEquals("Tu corte X cuadra", tarjeta(12.004, 12.0).titulo)
        val sobra = tarjeta(15.0, 12.0)
        assertEquals(CorteACiegasLogica.Tono.SOBRANTE, sobra.tono)
        // Amounts use a comma decimal with two places, and the difference line carries an explicit
        // sign.
        assertEquals("Te sobran 3,00 USD", sobra.titulo)
        assertEquals(listOf("Contaste: 15,00 USD", "El sistema dice: 12,00 USD", "Diferencia: +3,00 USD"), sobra.lineas)
        val falta = tarjeta(10.0, 12.0)
        assertEquals("Te faltan 2,00 USD", falta.titulo)
        // The minus here is the Unicode minus sign, not a hyphen, so the assertion passes only
        // with that exact character.
        assertEquals("Diferencia: −2,00 USD", falta.lineas.last())
        // The server's verdict wins over the local difference; a Z cut with no amounts is only "sent".
        assertEquals(CorteACiegasLogica.Tono.CUADRA, tarjeta(10.0, 12.0, "cuadra").tono)
        // A Z cut with no amounts gives the sent card, and no result at all gives no card.
        assertEquals("Corte Z enviado", CorteACiegasLogica.tarjetaResultado(ResultadoCorte(tipo = "Z"))!!.titulo)
        assertNull(CorteACiegasLogica.tarjetaResultado(null))
    }

    @Test fun loContadoSeConfirmaAntesDeEnviarlo() {
        // Blank text asks the user to write the count, and a string with several separators is an
        // error.
        assertEquals(CorteACiegasLogica.Accion.Error(CorteACiegasLogica.ESCRIBE_LO_CONTADO), CorteACiegasLogica.alPulsar(" ", null))
        assertTrue(CorteACiegasLogica.alPulsar("12.5.0,3", null) is CorteACiegasLogica.Accion.Error)
        // A first press with nothing confirmed asks to confirm the parsed 125.5, and the button
        // then shows it with two decimals.
        assertEquals(CorteACiegasLogica.Accion.PedirConfirmacion(125.5), CorteACiegasLogica.alPulsar("125,5", null))
        assertEquals("Confirmar: conté 125,50 USD", CorteACiegasLogica.textoBoton(125.5, false))
        // The same amount written another way sends; editing it to another amount asks again.
        assertEquals(CorteACiegasLogica.Accion.Enviar(125.5), CorteACiegasLogica.alPulsar("125,50", 125.5))
        assertEquals(125.5, CorteACiegasLogica.confirmadoTrasCambio("125,50", 125.5)!!, 0.0)
        assertNull(CorteACiegasLogica.confirmadoTrasCambio("126", 125.5))
        assertEquals(CorteACiegasLogica.Accion.PedirConfirmacion(126.0), CorteACiegasLogica.alPulsar("126", 125.5))
    }

    @Test fun elSaldoSeVeSoloSinMovimientosPorCortarYElTopeAvisaAntes() {
        // The balance shows only with a known cut and no movement; null counts as unknown and
        // hides it.
        assertFalse(CajaACiegas.mostrarSaldo(null))
        assertFalse(CajaACiegas.mostrarSaldo(MiCorte(hayMovimiento = true)))
        assertTrue(CajaACiegas.mostrarSaldo(MiCorte(hayMovimiento = false)))
        assertTrue(CajaACiegas.textoSaldoOculto(MiCorte(hayMovimiento = true)).startsWith("Tienes movimientos de caja"))
        assertTrue(CajaACiegas.textoSaldoOculto(null).startsWith("No se pudo revisar tu corte"))
        // With movement pending, the history shows POR_CORTAR instead of the amount.
        assertEquals(CajaACiegas.POR_CORTAR, CajaACiegas.efectivoDelHistorial(MiCorte(hayMovimiento = true), "30,00 USD"))
        // The day header adds the amount only when the last flag is true, and a count of 1 uses
        // the singular.
        assertEquals("2 cobros", CajaACiegas.cabeceraDelDia(2, "40,00 USD", false))
        assertEquals("1 cobro · 20,00 USD", CajaACiegas.cabeceraDelDia(1, "20,00 USD", true))
        assertEquals("2 cobros desde tu último corte.", CorteACiegasLogica.resumenSinMontos(ResumenCorte(cobros = MontosCorte(cantidad = 2))))
        // 0.8 of 300 is 240, so exactly 240 is near the cap and 239.99 is not; a zero cap never
        // warns.
        assertTrue(CajaACiegas.cercaDelTope(240.0, 300.0, 0.8))
        assertFalse(CajaACiegas.cercaDelTope(239.99, 300.0, 0.8))
        assertFalse(CajaACiegas.cercaDelTope(50.0, 0.0, 0.8))
    }

    @Test fun elAvisoDeCortePendienteDiceQuienLoResuelve() {
        assertNull(CortesLogica.textoAviso(null))
        assertNull(CortesLogica.textoAviso(EstadoCorte(bloqueado = false)))
        // motivo is blank here. The pending day appears as day/month, and puedeTrabajar false adds
        // that the day cannot start although payments can.
        val delAsesor = EstadoCorte(bloqueado = true, quienResuelve = "asesor", motivo = " ", diaPendiente = "2026-03-05", puedeTrabajar = false)
        assertEquals("Debes hacer tu corte del 05/03. Hasta entonces no puedes empezar tu jornada, pero sí cobrar.", CortesLogica.textoAviso(delAsesor))
        assertTrue(CortesLogica.loResuelveElAsesor(delAsesor))
        val delSupervisor = EstadoCorte(bloqueado = true, quienResuelve = "supervisor")
        // When the supervisor resolves the cut, the notice says so and the collector is not the
        // one to act.
        assertEquals("Tu corte espera que tu supervisor lo cierre. Puedes seguir cobrando.", CortesLogica.textoAviso(delSupervisor))
        assertFalse(CortesLogica.loResuelveElAsesor(delSupervisor))
        // Without puede_trabajar, only an active brake together with a block stops the day.
        assertFalse(CortesLogica.puedeTrabajar(EstadoCorte(bloqueado = true, frenoActivo = true)))
        assertTrue(CortesLogica.puedeTrabajar(EstadoCorte(bloqueado = false, frenoActivo = true)))
    }

    @Test fun elAvisoDeConexionYElCorteSinCobrosGuardados() {
        fun aviso(hay: Boolean, pendientes: Int = 0, enviando: Boolean = false, recien: Int = 0, rebotados: Int = 0, recuperada: Boolean = false, alcanzable: Boolean = true) =
            ConexionLogica.aviso(hay, recuperada, pendientes, enviando, recien, rebotados, alcanzable)
        // Offline with 2 queued names the count and that they go out when signal returns; online
        // and sending uses the singular for one.
        assertEquals("Sin conexión · 2 cobros guardados en este teléfono: se envían al volver la señal", aviso(false, pendientes = 2))
        assertEquals("Enviando 1 cobro guardado…", aviso(true, pendientes = 1, enviando = true))
        // With recien at 2, the text still reports only the one rejected payment.
        assertEquals("1 cobro no fue aceptado: revísalos en Caja", aviso(true, rebotados = 1, recien = 2))
        assertEquals("Conexión recuperada", aviso(true, recuperada = true))
        // A supervisor (MainActivity passes !esSupervision) online with nothing queued sees no banner.
        assertNull(aviso(true, alcanzable = false))
        // With everything else equal, setting the third argument to true turns the amber off.
        assertTrue(ConexionLogica.avisoEnAmbar(true, 1, false, 0, 0))
        assertFalse(ConexionLogica.avisoEnAmbar(true, 1, true, 0, 0))
        // true paired with false counts as no internet.
        assertFalse(ConexionLogica.hayInternet(true, false))

        // Online with nothing queued gives no reason. Queued payments must go first, and offline
        // the text depends on whether any are queued.
        assertNull(CobrosLogica.motivoParaNoEnviarCorte(true, 0))
        assertTrue(CobrosLogica.motivoParaNoEnviarCorte(true, 2)!!.startsWith("Envía primero tus cobros guardados (2 por enviar)"))
        assertTrue(CobrosLogica.motivoParaNoEnviarCorte(false, 1)!!.startsWith("Tienes 1 cobro guardado sin enviar y no hay internet"))
        assertTrue(CobrosLogica.motivoParaNoEnviarCorte(false, 0)!!.startsWith("Para enviar el corte necesitas conexión"))
    }
}
