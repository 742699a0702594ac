/*
 * Pure JVM tests of two logic objects. ActivosLogica orders assignments, counts unconfirmed ones
 * and maps RPC answers to user messages by context. ActualizacionApp parses an update offer,
 * validates it and decides when the next check is due.
 */
package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.UnknownHostException

/** The rules under my assets and the app update: ordering, the server's refusals, and what an offer must be. */
class ActivosYActualizacionLogicaTest {

    @Test
    fun losEquiposSinConfirmarVanArribaYCadaRechazoDiceLoSuyo() {
        // viejo and nuevo are both confirmed, and nuevo has the later entregadoAt even with its
        // offset, so it must sort above viejo.
        val viejo = ActivoMio(assignmentId = "a", vigente = true, entregadoAt = "2026-01-01T10:00:00Z", recibidoConformeAt = "2026-01-02T10:00:00Z")
        val nuevo = ActivoMio(assignmentId = "b", vigente = true, entregadoAt = "2026-03-01T10:00:00-04:00", recibidoConformeAt = "2026-03-02T10:00:00Z")
        val falta = ActivoMio(assignmentId = "c", vigente = true, entregadoAt = "2025-01-01T10:00:00Z")
        val cerrado = ActivoMio(assignmentId = "d", vigente = false, devueltoAt = "2026-02-01T10:00:00Z", motivoCierre = "robado")
        // The input is given out of order, so the expected c, b, a can only come from the sort:
        // the entry without recibidoConformeAt first, then the later entregadoAt.
        val vista = ActivosLogica.separar(listOf(viejo, cerrado, nuevo, falta))
        assertEquals(listOf("c", "b", "a"), vista.vigentes.map { it.assignmentId })
        assertEquals(listOf("d"), vista.historial.map { it.assignmentId })
        // Only falta lacks recibidoConformeAt among the current entries, and the closed d is not
        // counted.
        assertEquals(1, vista.porConfirmar)
        // Zero unconfirmed yields an empty string rather than a sentence.
        assertEquals("", ActivosLogica.avisoPorConfirmar(0))
        assertEquals("Tienes 2 equipos por confirmar", ActivosLogica.avisoPorConfirmar(2))

        fun error(status: Int, cuerpo: String, c: ActivosLogica.Contexto) = ActivosLogica.mensajeDeError(RespuestaRpc(status, cuerpo), c)
        assertNull(error(200, "[]", ActivosLogica.Contexto.MIS_ACTIVOS))
        assertEquals(ActivosLogica.SESION_VENCIDA, ActivosLogica.mensajeDeError(RespuestaRpc(sinSesion = true), ActivosLogica.Contexto.CONFIRMAR))
        assertEquals(ActivosLogica.SIN_CONEXION, ActivosLogica.mensajeDeError(RespuestaRpc(fallo = UnknownHostException()), ActivosLogica.Contexto.MIS_ACTIVOS))
        // PGRST202 on a 404 maps to the server-not-updated message, while PGRST301 maps to an
        // expired session even though the body also carries a message.
        assertEquals(ActivosLogica.SERVIDOR_SIN_ACTUALIZAR, error(404, """{"code":"PGRST202"}""", ActivosLogica.Contexto.MIS_ACTIVOS))
        assertEquals(ActivosLogica.SESION_VENCIDA, error(401, """{"code":"PGRST301","message":"JWT expired"}""", ActivosLogica.Contexto.MIS_ACTIVOS))
        assertEquals("Solo quien recibió el equipo puede confirmar que lo tiene.", error(403, """{"code":"42501"}""", ActivosLogica.Contexto.CONFIRMAR))
        // The same 22023 code gets different text depending on message and context: a closed
        // assignment under CONFIRMAR, a missing advisor under DE_UN_ASESOR.
        assertTrue(error(400, """{"code":"22023","message":"Asignación cerrada"}""", ActivosLogica.Contexto.CONFIRMAR)!!.startsWith("Ese equipo ya fue cerrado"))
        assertEquals("No encontramos a este asesor.", error(400, """{"code":"22023","message":"El asesor no existe"}""", ActivosLogica.Contexto.DE_UN_ASESOR))
        // A P0001 saying the item is already confirmed is expected to give the generic message,
        // not the server's own text.
        assertEquals(ActivosLogica.NO_SE_PUDO_CONFIRMAR, error(400, """{"code":"P0001","message":"Ya confirmaste"}""", ActivosLogica.Contexto.CONFIRMAR))
        // An object where a list is expected reads as null, not as an empty list.
        assertNull(ActivosLogica.leerLista("{}"))
        assertEquals(emptyList<ActivoMio>(), ActivosLogica.leerDelExpediente("""{"activos":[]}"""))
    }

    @Test
    fun soloSeOfreceUnaVersionMayorConHttpsYSha() {
        val sha = "a".repeat(64)
        // The sha arrives uppercased and consultar_en_horas is 500, yet the offer still parses.
        val oferta = ActualizacionApp.leer(
            """{"actualizar":true,"obligatoria":false,"version_code":40,"version_name":"2.4.0","apk_url":"https://127.0.0.1:8443/a.apk","apk_sha256":"${sha.uppercase()}","consultar_en_horas":500}"""
        )!!
        // The requested 500 hours comes back as 72.
        assertEquals(72.0, oferta.consultarEnHoras, 0.0)
        // Installed version 19 is below 40, so the offer is valid; an equal installed version 40
        // is refused.
        assertTrue(ActualizacionApp.ofertaValida(oferta, 19))
        assertFalse(ActualizacionApp.ofertaValida(oferta, 40))
        assertFalse(ActualizacionApp.ofertaValida(oferta.copy(apkUrl = "http://127.0.0.1/a.apk"), 19))
        // A host preceded by user info is refused even over https, as are a plain http URL and a
        // short sha.
        assertFalse(ActualizacionApp.ofertaValida(oferta.copy(apkUrl = "https://yo@evil/a.apk"), 19))
        assertFalse(ActualizacionApp.ofertaValida(oferta.copy(apkSha256 = "abc"), 19))
        assertNull(ActualizacionApp.leer("[]"))

        // h is one hour in ms. In the cases below, 0 as the first argument gives true. 10h minus
        // 5h is 5h, under 12, so it gives false. A different version code, a now earlier than 5h,
        // and 17h minus 5h reaching 12h each make it due.
        val h = 3_600_000L
        assertTrue(ActualizacionApp.toca(0, 19, 19, 10 * h, 12.0))
        assertFalse(ActualizacionApp.toca(5 * h, 19, 19, 10 * h, 12.0))
        assertTrue(ActualizacionApp.toca(5 * h, 18, 19, 10 * h, 12.0))
        assertTrue(ActualizacionApp.toca(5 * h, 19, 19, 4 * h, 12.0))
        assertTrue(ActualizacionApp.toca(5 * h, 19, 19, 17 * h, 12.0))
        // 119 999 ms after the last manual search is still refused.
        assertFalse(ActualizacionApp.puedeBuscarManual(1_000_000, 1_000_000 + 119_999))
        // A null second user never matches.
        assertFalse(ActualizacionApp.mismoUsuario("u1", null))
    }
}
