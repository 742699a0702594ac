/*
 * Builds a fixed sample team for the supervisor panel from one render time in milliseconds. Every
 * timestamp is derived from that time: hace gives an ISO-8601 UTC instant some minutes earlier,
 * and dia gives the first ten characters of such an instant, a UTC yyyy-MM-dd date some days
 * earlier. generar builds the collectors through generarCobrador, the overdue clients through
 * generarDeudor, and inline alerts and pending cuts. It hands them to LoQueFalta.armar for the
 * cards and totals the collectors' figures into MiEquipo. No state is kept between calls, so each
 * call returns a new Datos.
 */
package com.bravirel.agent.data

import java.time.Instant

/**
 * Equipo de ejemplo del supervisor, para mostrar datos en el panel sin cartera real.
 *
 * No es vivo (no refleja pagos reales ni se actualiza). Las tarjetas se arman con el
 * mismo motor que usa el equipo real ([LoQueFalta]).
 */
object EjemploEquipo {

    /** ISO-8601 de "hace X minutos" respecto al [ahoraMs] del render. */
    private fun hace(ahoraMs: Long, minutos: Long): String =
        Instant.ofEpochMilli(ahoraMs - minutos * 60_000L).toString()

    /** "yyyy-MM-dd" de hace X días respecto al [ahoraMs] del render. */
    private fun dia(ahoraMs: Long, dias: Long): String =
        Instant.ofEpochMilli(ahoraMs - dias * 86_400_000L).toString().substring(0, 10)

    /**
     * sinCobertura is true only when the limit is positive and the cash exceeds it. For ej-1, 540
     * > 500 gives true, and for ej-5, 520 > 400 gives true; a limit of 0 never flags anything.
     * ultimaActividad stays null when minutos is null; otherwise it is that many minutes before
     * ahoraMs, so 1_800 for ej-4 is 30 hours back. The bare null argument fills the sixth
     * parameter of CobradorDelEquipo by position, so reordering that constructor's parameters
     * would change which field receives it.
     */
    private fun generarCobrador(
        ahoraMs: Long,
        equipoId: String,
        nombre: String,
        telefono: String?,
        zona: String,
        rango: String,
        cuentas: Int,
        cobradoHoyUsd: Double,
        clientes: Int,
        efectivoEnManoUsd: Double,
        limiteUsd: Double,
        minutos: Long?,
        resumen: EntregaResumen? = null,
        activo: Boolean = true,
    ) = CobradorDelEquipo(
        equipoId = equipoId,
        nombre = nombre,
        telefono = telefono,
        zona = zona,
        rango = rango,
        null,
        cuentasHoy = cuentas,
        cobradoHoyUsd = cobradoHoyUsd,
        clientesHoy = clientes,
        efectivoEnManoUsd = efectivoEnManoUsd,
        limiteEfectivoUsd = limiteUsd,
        sinCobertura = limiteUsd > 0 && efectivoEnManoUsd > limiteUsd,
        ultimaActividad = minutos?.let { hace(ahoraMs, it) },
        ultimaEntrega = resumen,
        activo = activo,
    )

    /**
     * Pairs the team summary with the cards built from the same inputs; generar builds every
     * instance of it in this code.
     */
    data class Datos(val equipo: MiEquipo, val tarjetas: List<TarjetaAsesor>)

    /**
     * Equipo de ejemplo calculado a partir de [ahoraMs]: 8 cobradores, sus clientes en
     * falta, alertas y cortes pendientes, con las tarjetas que arma [LoQueFalta].
     */
    fun generar(ahoraMs: Long): Datos {
        // The ids ej-1 to ej-8 are the keys that the clients' equipoId and the alerts' and cuts'
        // collectorZionId and asesorZionId point back to. Renaming one here means renaming its
        // matches below, or those records lose their collector. ej-7 is passed activo = false and
        // ej-8 has a null phone, so one sample exercises each of those cases.
        val cobradores = listOf(
            generarCobrador(
                ahoraMs, "ej-1", "Carlos Méndez", "0400-000-0001", "Zona Norte", "Senior",
                cuentas = 22, cobradoHoyUsd = 85.0, clientes = 5,
                efectivoEnManoUsd = 540.0, limiteUsd = 500.0, minutos = 4,
            ),
            generarCobrador(
                ahoraMs, "ej-2", "Luisa Rojas", "0400-000-0002", "Zona Centro", "Cobrador",
                cuentas = 15, cobradoHoyUsd = 120.0, clientes = 7,
                efectivoEnManoUsd = 210.0, limiteUsd = 500.0, minutos = 12,
                resumen = EntregaResumen(
                    id = "ej-e2", recibidoUsd = 180.0, recibidaAt = hace(ahoraMs, 95),
                ),
            ),
            generarCobrador(
                ahoraMs, "ej-3", "Andrés Silva", "0400-000-0003", "Zona Sur", "Cobrador",
                cuentas = 18, cobradoHoyUsd = 210.0, clientes = 9,
                efectivoEnManoUsd = 95.0, limiteUsd = 500.0, minutos = 2,
            ),
            generarCobrador(
                ahoraMs, "ej-4", "María Torres", "0400-000-0004", "Zona Este", "Senior",
                cuentas = 20, cobradoHoyUsd = 40.0, clientes = 2,
                efectivoEnManoUsd = 330.0, limiteUsd = 500.0, minutos = 1_800,
            ),
            generarCobrador(
                ahoraMs, "ej-5", "José Pérez", "0400-000-0005", "Zona Oeste", "Aprendiz",
                cuentas = 9, cobradoHoyUsd = 60.0, clientes = 3,
                efectivoEnManoUsd = 520.0, limiteUsd = 400.0, minutos = 8,
            ),
            generarCobrador(
                ahoraMs, "ej-6", "Camila Díaz", "0400-000-0006", "Zona Norte", "Cobrador",
                cuentas = 14, cobradoHoyUsd = 150.0, clientes = 8,
                efectivoEnManoUsd = 130.0, limiteUsd = 500.0, minutos = 1,
            ),
            // Cobrador inactivo.
            generarCobrador(
                ahoraMs, "ej-7", "Diego Fuentes", "0400-000-0007", "Zona Centro", "Aprendiz",
                cuentas = 7, cobradoHoyUsd = 25.0, clientes = 1,
                efectivoEnManoUsd = 60.0, limiteUsd = 300.0, minutos = 25, activo = false,
            ),
            generarCobrador(
                ahoraMs, "ej-8", "Valentina Cruz", null, "Zona Sur", "Maestro",
                cuentas = 25, cobradoHoyUsd = 260.0, clientes = 12,
                efectivoEnManoUsd = 180.0, limiteUsd = 800.0, minutos = 3,
            ),
        )

        // Clients attach to collectors by equipoId: ej-1 has three, ej-4 has two, and ej-2 and
        // ej-5 have one each. ej-3, ej-6, ej-7 and ej-8 have no clients in default. Only Ana Gómez
        // and Elena Vargas are critical and already delivered to the supervisor, and only Elena
        // Vargas and Mario Ortiz are marked as contacted.
        val deudores = listOf(
            generarDeudor(
                ahoraMs, "ej-1", "Ana Gómez", "0400-100-0001",
                cuotas = 3, diasAtraso = 10, montoUsd = 30.0, critico = true, enGestion = true,
                dias = 3,
            ),
            generarDeudor(
                ahoraMs, "ej-1", "Pedro Ramos", "0400-100-0002", cuotas = 1, diasAtraso = 2,
                montoUsd = 10.0, dias = 1,
            ),
            generarDeudor(
                ahoraMs, "ej-1", "Rosa Medina", null, cuotas = 2, diasAtraso = 6,
                montoUsd = 20.0, dias = 5,
            ),
            generarDeudor(
                ahoraMs, "ej-2", "Hugo Salas", "0400-100-0004", cuotas = 1, diasAtraso = 1,
                montoUsd = 10.0,
            ),
            generarDeudor(
                ahoraMs, "ej-4", "Elena Vargas", "0400-100-0005",
                cuotas = 4, diasAtraso = 14, montoUsd = 52.0, critico = true, enGestion = true,
                contactado = true, dias = 2,
            ),
            generarDeudor(
                ahoraMs, "ej-4", "Mario Ortiz", "0400-100-0006", cuotas = 2, diasAtraso = 5,
                montoUsd = 18.0, contactado = true,
            ),
            generarDeudor(
                ahoraMs, "ej-5", "Sofía León", "0400-100-0007", cuotas = 1, diasAtraso = 3,
                montoUsd = 12.0, dias = 4,
            ),
        )

        // Alertas de ejemplo.
        val palancas = listOf(
            AgentAlert(
                id = "ej-a1",
                title = "Violación de custodia — equipo de Ana Gómez",
                message = "Se quitó un permiso del equipo del cliente.",
                severity = "critical",
                createdAt = hace(ahoraMs, 300),
                read = false,
                type = "custody_violation",
                clientName = "Ana Gómez",
                clientPhone = "0400-100-0001",
                collectorName = "Carlos Méndez",
                collectorZionId = "ej-1",
                collectorPhone = "0400-000-0001",
                esEjemplo = true,
            ),
            AgentAlert(
                id = "ej-a4",
                title = "Equipo en silencio — Elena Vargas",
                message = "El equipo no reporta desde hace más de un día.",
                severity = "critical",
                createdAt = hace(ahoraMs, 1_800),
                read = true,
                type = "device_silent",
                clientName = "Elena Vargas",
                clientPhone = "0400-100-0005",
                collectorName = "María Torres",
                collectorZionId = "ej-4",
                collectorPhone = "0400-000-0004",
                esEjemplo = true,
            ),
            AgentAlert(
                id = "ej-a7",
                title = "Pago por confirmar — Joaquín Reyes",
                message = "Reportó un pago de 15,00 USD por transferencia.",
                severity = "info",
                createdAt = hace(ahoraMs, 40),
                read = false,
                type = "payment_report_requested",
                clientName = "Joaquín Reyes",
                clientPhone = "0400-100-0009",
                collectorName = "Diego Fuentes",
                collectorZionId = "ej-7",
                collectorPhone = "0400-000-0007",
                esEjemplo = true,
            ),
        )

        // Cortes pendientes — un asesor con acuerdo de corte y un corte por cerrar.
        val cortesPendientes = listOf(
            AsesorCortes(
                asesorZionId = "ej-1",
                asesorNombre = "Carlos Méndez",
                estadoCorte = EstadoCorte(true, "supervisor"),
                cortesPorCerrar = listOf(
                    CortePorCerrar(
                        id = "ej-corte-1",
                        diaCobrado = dia(ahoraMs, 9),
                        diaCobradoLabel = "x",
                        cobradoAt = hace(ahoraMs, 12_960),
                        cobradoUsd = 420.0,
                        declaradoUsd = 415.0,
                        declarationId = "ej-e1",
                    ),
                ),
            ),
            // Sin acuerdo de corte, sin cortes por cerrar.
            AsesorCortes(
                asesorZionId = "ej-6",
                asesorNombre = "Camila Díaz",
                estadoCorte = EstadoCorte(activo = false),
                cortesPorCerrar = emptyList(),
            ),
        )

        // The same ahoraMs that stamped every input is passed again, so any age LoQueFalta works
        // out lines up with the generated timestamps. The ej-1 cut is dated dia(ahoraMs, 9) and
        // stamped hace(ahoraMs, 12_960), and 12_960 minutes is also 9 days. It shows 420 collected
        // against 415 declared. No birthdays are supplied.
        val tarjetas = LoQueFalta.armar(
            clientesEnFalta = deudores,
            palancas = palancas,
            asesoresCortes = cortesPendientes,
            cumpleaneros = emptyList(),
            ahoraMs = ahoraMs,
            cobradores = cobradores,
        )

        // Both sums cover all eight collectors, including the inactive ej-7. Cash in hand is 540 +
        // 210 + 95 + 330 + 520 + 130 + 60 + 180 = 2065, and collected today is 85 + 120 + 210 + 40
        // + 60 + 150 + 25 + 260 = 950. cuotasHoy, firmasPendientes and compromisoHoyUsd are fixed
        // values, not derived from the lists.
        val equipo = MiEquipo(
            cuotasHoy = 2,
            firmasPendientes = 1,
            dineroEnEquipoUsd = cobradores.sumOf { it.efectivoEnManoUsd },
            recaudadoHoyEquipoUsd = cobradores.sumOf { it.cobradoHoyUsd },
            compromisoHoyUsd = 0.0,
            cobradores = cobradores,
        )

        // The cards and the team summary come from the same collector list, so the panel's totals
        // and cards describe the same sample.
        return Datos(equipo, tarjetas)
    }

    /**
     * clienteId and faltaId are built from the name with the prefixes ej-c- and ej-l-, so two
     * clients with the same name would share both ids. severidad is "rojo" when critico is true
     * and "amarillo" otherwise. When contactado is true, contactedAt is 2_880 minutes (48 hours)
     * back and conteoConfirmado is true; otherwise contactedAt is null and conteoConfirmado is
     * false. agreedAt is the UTC date dias days back, or null when dias is omitted, as for Hugo
     * Salas and Mario Ortiz.
     */
    private fun generarDeudor(
        ahoraMs: Long,
        equipoId: String,
        nombre: String,
        telefono: String?,
        cuotas: Int,
        diasAtraso: Int,
        montoUsd: Double,
        critico: Boolean = false,
        enGestion: Boolean = false,
        contactado: Boolean = false,
        dias: Long? = null,
    ) = ClienteEnFalta(
        equipoId = equipoId,
        clienteId = "ej-c-$nombre",
        faltaId = "ej-l-$nombre",
        clientName = nombre,
        clientPhone = telefono,
        quotasOwed = cuotas,
        daysLate = diasAtraso,
        amountUsd = montoUsd,
        severidad = if (critico) "rojo" else "amarillo",
        deliveredToSupervisor = enGestion,
        contactedAt = if (contactado) hace(ahoraMs, 2_880) else null,
        conteoConfirmado = contactado,
        agreedAt = dias?.let { dia(ahoraMs, it) },
    )
}
