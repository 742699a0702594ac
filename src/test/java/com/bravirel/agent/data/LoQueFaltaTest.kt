/*
 * Checks how LoQueFalta.armar turns team members, alerts, cortes, reported payments, a clock value
 * and late clients into one card per collector (TarjetaAsesor), each holding rows of pending
 * items. Each test builds its inputs with the cobrador helper and timestamps measured back from
 * ahora, then asserts on card order, gravedad, row types and names. The cases cover a reported
 * payment taking the place of its alert, an attended alert dropping out, urgent cards sorting
 * first, and members parsed from JSON counting as the caller's own team.
 */
package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import com.google.gson.Gson
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class LoQueFaltaTest {
    /**
     * ahora is fixed so that the ages built with hace come out the same on every run, whatever the
     * wall clock says.
     */
    private val ahora = Instant.parse("2025-05-10T15:00:00Z").toEpochMilli()
    /**
     * hace(n) gives the ISO instant n hours before ahora; for example hace(30) is 30 × 3_600_000
     * ms earlier, past the one-day mark the second test relies on.
     */
    private fun hace(horas: Long) = Instant.ofEpochMilli(ahora - horas * 3_600_000).toString()
    /**
     * Builds a team member with only the fields these tests vary, an optional pending delivery and
     * the over-the-limit flag; every other field is null.
     */
    private fun cobrador(id: String, entrega: EntregaResumen? = null, sobreElTope: Boolean = false) =
        CobradorDelEquipo(id, "Asesor $id", zona = null, nivel = null, nivelScore = null, ultimaSenal = null,
            entregaPendiente = entrega, sobreElTope = sobreElTope)

    @Test
    fun unPagoReportadoSaleUnaVezYSuAlertaQuedaSiNoSeLeyeronLosPagos() {
        val alerta = AgentAlert("al-3", "Pago reportado", null, "warning", hace(1), agentId = "ag-1",
            metadata = AlertaMetadata("al-3"))
        val pago = PagoReportado("rp-1", alertId = "al-3", clientId = "cl-3", cliente = "Rosa", monto = 15.0, reportadoAt = hace(1))
        // With the payments list given, the alert linked to it through alertId yields a single
        // PAGO_POR_CONFIRMAR row and no separate ALERTA row.
        val conPagos = LoQueFalta.armar(listOf(cobrador("ag-1")), listOf(alerta), emptyList(), listOf(pago), ahora, emptyList())
        assertEquals(listOf(TipoFalta.PAGO_POR_CONFIRMAR), conPagos.single().filas.map { it.tipo })

        // Passing null for the payments, rather than an empty list, keeps the alert as its own
        // ALERTA row that points back to al-3.
        val sinPagos = LoQueFalta.armar(listOf(cobrador("ag-1")), listOf(alerta), emptyList(), null, ahora, emptyList())
        val fila = sinPagos.single().filas.single()
        assertEquals(TipoFalta.ALERTA, fila.tipo)
        assertEquals("al-3", fila.alertaDeEquipoId)
        // An attended alert is no longer missing.
        assertEquals(emptyList<TarjetaAsesor>(),
            LoQueFalta.armar(emptyList(), listOf(alerta.copy(atendida = true)), emptyList(), null, ahora, emptyList()))
    }

    @Test
    fun loUrgenteVaPrimeroYLoQueEsperaAlSupervisorMasDeUnDiaSeVuelveUrgente() {
        val corte = AsesorCortes("ag-2", porCerrar = listOf(CortePorCerrar("co-9", dia = "2025-05-09", enviadoAt = hace(2), entregaId = "en-2")))
        val tarjetas = LoQueFalta.armar(
            listOf(
                cobrador("ag-1", EntregaResumen("en-1", 40.0, hace(30))),
                // Its delivery goes with the corte to close: it is not listed twice.
                cobrador("ag-2", EntregaResumen("en-2", 20.0, hace(2))),
            ),
            listOf(AgentAlert("al-9", "Sabotaje", null, "critical", hace(1), agentId = "ag-7", cobrador = "Otro")),
            listOf(corte), emptyList(), ahora,
            listOf(ClienteEnFalta(agentId = "ag-2", cliente = "Ana", semaforo = "amarillo", diasAtraso = 3)),
        )
        // ag-1 comes first because its delivery has waited 30 hours, which makes it red; ag-7 is
        // not in the members list, so its card is built from the alert alone and takes its name
        // from the alert's cobrador field.
        assertEquals(listOf("ag-1", "ag-7", "ag-2"), tarjetas.map { it.agentId })
        assertEquals(Gravedad.ROJO, tarjetas[0].gravedad)
        assertEquals("Otro", tarjetas[1].nombre)
        assertFalse(tarjetas[1].esDeMiEquipo)
        assertEquals(Gravedad.AMBAR, tarjetas[2].gravedad)
        // The corte's entregaId matches ag-2's pending delivery en-2, so that delivery adds no row
        // of its own; the corte row comes before the late client row.
        assertEquals(listOf(TipoFalta.CORTE_POR_CERRAR, TipoFalta.CLIENTE_SIN_PAGAR), tarjetas[2].filas.map { it.tipo })
        assertEquals("Ana", tarjetas[2].filas[1].clienteNombre)
    }

    @Test
    fun unCobradorQueLlegaSinSusMarcasEsDeMiEquipoYTieneSuExpediente() {
        // The JSON carries only agent_id and sobre_el_tope; even with the other fields missing,
        // the member counts as the caller's own and yields a SOBRE_EL_TOPE row.
        val equipo = Gson().fromJson("""{"cobradores":[{"agent_id":"ag-1","sobre_el_tope":true}]}""", MiEquipo::class.java)
        val tarjeta = LoQueFalta.armar(equipo.cobradores, emptyList(), emptyList(), null, ahora, emptyList()).single()
        assertTrue(tarjeta.esDeMiEquipo)
        assertEquals(listOf(TipoFalta.SOBRE_EL_TOPE), tarjeta.filas.map { it.tipo })
    }
}
