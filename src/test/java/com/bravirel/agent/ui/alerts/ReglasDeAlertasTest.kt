/*
 * Pins the pure rules behind alerts with plain JUnit and no Android: SirenaAlertas.debeSonar
 * decides when a siren sounds, and AlertasVisibles hides payment notices whose report is no longer
 * pending. CompromisoDelResto gives the remainder and the days and hours a commitment may use.
 * AvisoDeAlertas covers the watcher's wait times, its topic list and its single-flight lock. Every
 * time-based case uses the fixed instant ahora, so results don't depend on the clock.
 */
package com.bravirel.agent.ui.alerts

import com.bravirel.agent.data.AgentAlert
import com.bravirel.agent.data.AlertaMetadata
import com.bravirel.agent.data.AvisoDeAlertas
import com.bravirel.agent.data.AvisoTemas
import com.bravirel.agent.data.DetalleCuotaPago
import com.bravirel.agent.data.PagoReportado
import com.bravirel.agent.data.ParametrosAsesor
import com.bravirel.agent.data.SirenaAlertas
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the alerts tab and the watchers rest on: when the siren sounds, which alerts show,
 *  what a commitment for the remainder may be, and how the guard paces itself. */
class ReglasDeAlertasTest {
    /**
     * Every age below is measured from this instant; the default alert is created 30 minutes
     * before it.
     */
    private val ahora = Instant.parse("2026-05-04T15:00:00Z")

    /**
     * Builds a fresh, unread, critical AgentAlert by default. Metadata carries an alert id only
     * when alertId is given, and that id is what links a payment notice to its report.
     */
    private fun alerta(
        id: String = "a1", severidad: String? = "critical", creada: String? = "2026-05-04T14:30:00Z",
        leida: Boolean = false, atendida: Boolean? = null, tipo: String? = null, alertId: String? = null,
    ) = AgentAlert(id, "t", "m", severidad, creada, leida = leida, atendida = atendida, tipo = tipo,
        metadata = alertId?.let { AlertaMetadata(it) })

    @Test
    fun laSirenaSuenaSoloPorCriticasSinAtenderQueNoSonaron() {
        // The 30-minute-old alert sounds within a window of 60 but stays quiet once yaSono is set,
        // so each alert sounds at most once.
        assertTrue(SirenaAlertas.debeSonar(alerta(), ahora, 60, yaSono = false))
        assertFalse(SirenaAlertas.debeSonar(alerta(), ahora, 60, yaSono = true))
        assertFalse(SirenaAlertas.debeSonar(alerta(severidad = "warning"), ahora, 60, false))
        // "atendida" wins over "leida" when the server sends it.
        assertFalse(SirenaAlertas.debeSonar(alerta(atendida = true), ahora, 60, false))
        // An explicit atendida = false keeps the alert sounding even though it was read; with
        // atendida null, leida = true silences it.
        assertTrue(SirenaAlertas.debeSonar(alerta(leida = true, atendida = false), ahora, 60, false))
        assertFalse(SirenaAlertas.debeSonar(alerta(leida = true), ahora, 60, false))
        // Outside the server's window it stays quiet; without a window the fallback decides.
        assertFalse(SirenaAlertas.debeSonar(alerta(), ahora, 20, false))
        assertFalse(SirenaAlertas.debeSonar(alerta(creada = "2026-05-04T11:00:00Z"), ahora, 0, false, 120))
        assertTrue(SirenaAlertas.debeSonar(alerta(creada = "2026-05-04T11:00:00Z"), ahora, null, false))
    }

    @Test
    fun unAvisoDePagoSoloQuedaMientrasSuPagoEstePendiente() {
        // One alert that is not about a payment, one payment notice whose report is pending, and
        // one whose report is missing from the pending list below.
        val sabotaje = alerta("s")
        val pendiente = alerta("p1", tipo = AlertasVisibles.TIPO_PAGO_REPORTADO, alertId = "p1")
        val resuelto = alerta("p2", tipo = AlertasVisibles.TIPO_PAGO_REPORTADO, alertId = "p2")
        val todas = listOf(sabotaje, pendiente, resuelto)
        assertTrue(AlertasVisibles.hayAvisosDePago(todas))
        assertFalse(AlertasVisibles.hayAvisosDePago(listOf(sabotaje)))
        // Not loaded yet: all show.
        assertEquals(todas, AlertasVisibles.filtrar(todas, null))
        val pagos = listOf(PagoReportado(id = "r1", alertId = "p1", clientId = "c1"))
        // p2's notice is dropped because no pending payment carries alertId p2; the alert that is
        // not about a payment always passes.
        assertEquals(listOf("s", "p1"), AlertasVisibles.filtrar(todas, pagos).map { it.id })
    }

    @Test
    fun elCompromisoCubreElRestoEnHorasQueTodaviaCaben() {
        val detalle = listOf(
            DetalleCuotaPago(1, "paid", 0.0, 20.0),
            DetalleCuotaPago(2, "partial", 3.333, 6.0),
            DetalleCuotaPago(3, "pending", 1.111, 0.0),
        )
        // The paid instalment adds nothing. 3.333 + 1.111 = 4.444, so with a delta of 0.0 the
        // result has to come out rounded to exactly 4.44.
        assertEquals(4.44, CompromisoDelResto.resto(detalle), 0.0)
        // No detail at all gives a zero remainder instead of failing.
        assertEquals(0.0, CompromisoDelResto.resto(null), 0.0)

        val hoy = LocalDate.of(2026, 5, 4)
        // At 8:50 the 9:00 window is too close; a past day offers nothing.
        assertEquals(listOf(12, 15, 18), CompromisoDelResto.horasDisponibles(hoy, hoy.atTime(8, 50)).map { it.hour })
        // One minute earlier the 9:00 slot is offered again, four slots in all, so the cutoff lies
        // between ten and eleven minutes ahead.
        assertEquals(4, CompromisoDelResto.horasDisponibles(hoy, hoy.atTime(8, 49)).size)
        assertTrue(CompromisoDelResto.horasDisponibles(hoy.minusDays(1), hoy.atTime(8, 0)).isEmpty())
        // Late in the day, today is not offered; the advisor's own hours replace the fixed ones.
        val tarde = LocalDateTime.of(hoy, LocalTime.of(18, 0))
        // At 18:00 the list starts tomorrow, yet it still holds as many days as asked.
        assertEquals(hoy.plusDays(1), CompromisoDelResto.dias(tarde, 2).first())
        assertEquals(3, CompromisoDelResto.dias(tarde, 3).size)
        // The advisor's compromisoHoras become the slots; null parameters fall back to HORAS.
        assertEquals(listOf(LocalTime.of(10, 0)), CompromisoDelResto.horasDe(ParametrosAsesor(compromisoHoras = listOf(10))))
        assertEquals(CompromisoDelResto.HORAS, CompromisoDelResto.horasDe(null))
    }

    @Test
    fun laGuardiaAcotaLosTiemposDelServidorYNoRevisaDosVecesALaVez() {
        // When the first argument is true, the server's value is bounded: 5 rises to 60 s and
        // 9,999 falls to 600 s. When it is false, 45 s is used whatever the server sent.
        assertEquals(45_000L, AvisoDeAlertas.esperaMs(false, 600))
        assertEquals(60_000L, AvisoDeAlertas.esperaMs(true, 5))
        assertEquals(600_000L, AvisoDeAlertas.esperaMs(true, 9_999))
        // A refresh of 1 is raised to five minutes.
        assertEquals(300_000L, AvisoDeAlertas.refrescarMs(1))
        // Topics are trimmed, deduplicated and stripped of blanks, keeping their order; a response
        // with ok = false yields none.
        assertEquals(listOf("a", "b"), AvisoDeAlertas.temasValidos(AvisoTemas(ok = true, temas = listOf(" a", "a", "", "b"))))
        assertTrue(AvisoDeAlertas.temasValidos(AvisoTemas(ok = false, temas = listOf("a"))).isEmpty())
        // A different order alone does not count as a change.
        assertFalse(AvisoDeAlertas.cambiaron(listOf("a", "b"), listOf("b", "a")))
        // With the flag set and the same 5,000, 70,000 ms passes the recovery threshold and 30,000
        // ms does not.
        assertTrue(AvisoDeAlertas.debeRecuperar(true, 70_000L, 5_000L))
        assertFalse(AvisoDeAlertas.debeRecuperar(true, 30_000L, 5_000L))

        // Two notices during a check fold into one more round, then the lock is free.
        val vuelo = AvisoDeAlertas.UnVuelo()
        // intentar claims the lock, and later calls made while it is held return false and are
        // only noted. The first terminar returns true to ask for the extra round, and the second
        // returns false and frees the lock, so intentar succeeds again.
        assertTrue(vuelo.intentar())
        assertFalse(vuelo.intentar())
        assertFalse(vuelo.intentar())
        assertTrue(vuelo.terminar())
        assertFalse(vuelo.terminar())
        assertTrue(vuelo.intentar())
    }
}
