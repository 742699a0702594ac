package com.bravirel.agent.ui.alerts

import com.bravirel.agent.data.DetalleCuotaPago
import com.bravirel.agent.data.ParametrosAsesor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Helper puro para el compromiso de pago por el resto de la cuota: el
 * cobrador elige el DÍA y se le ofrecen las HORAS de ese día que todavía
 * caben. Vive aparte de Compose para que se pruebe sin UI.
 */
object CompromisoDelResto {

    /** Ventanas del día en que caen los compromisos. */
    val HORAS: List<LocalTime> = listOf(
        LocalTime.of(9, 0),
        LocalTime.of(12, 0),
        LocalTime.of(15, 0),
        LocalTime.of(18, 0),
    )

    /** Máximo de días hacia adelante que se ofrecen (hoy + 7). */
    const val DIAS_MAXIMO = 7

    /**
     * Ventanas propias del asesor, si las configuró en el backend. Sin esa
     * configuración quedan las fijas.
     */
    fun horasDe(p: ParametrosAsesor?): List<LocalTime> =
        p?.compromisoHoras?.takeIf { it.isNotEmpty() }
            ?.map { LocalTime.of(it, 0) } ?: HORAS

    /** Margen para que "ahora" no quede a 1 minuto de la ventana. */
    private const val MIN_ANTICIPACION = 10L

    /**
     * Cuánto queda por comprometer: lo no cubierto (`faltaUsd`) de las cuotas
     * que no quedaron pagas, sumado con 2 decimales (redondeo Math.round).
     */
    fun resto(detalle: List<DetalleCuotaPago>?): Double {
        // A null list gives 0.0. The values summed are faltaUsd dollar amounts from every
        // installment not marked "paid".
        val totalCentavos = (detalle ?: emptyList())
            .filter { it.quedo != "paid" }
            .sumOf { it.faltaUsd }
        // Rounding happens after the sum, for example 3.333 + 1.111 = 4.444, which becomes 4.44.
        return Math.round(totalCentavos * 100.0) / 100.0
    }

    /**
     * Horas del [dia] que todavía caen: hoy exige [MIN_ANTICIPACION] min de
     * margen; un día pasado devuelve vacío (no se compromete al pasado).
     */
    fun horasDisponibles(dia: LocalDate, ahora: LocalDateTime,
                         horas: List<LocalTime> = HORAS): List<LocalTime> = when {
        // A past day gets no hours, so no commitment can be set in the past.
        dia.isBefore(ahora.toLocalDate()) -> emptyList()
        dia == ahora.toLocalDate() -> horas.filter {
            // The window must fall strictly after now + 10 min. At 8:50 the 9:00 window is
            // dropped, and at 8:49 it is kept.
            LocalDateTime.of(dia, it).isAfter(ahora.plusMinutes(MIN_ANTICIPACION))
        }
        else -> horas
    }

    /**
     * Días ofrecidos: de hoy a hoy+[diasMaximo], solo si tienen al menos una
     * hora disponible.
     */
    fun dias(ahora: LocalDateTime, diasMaximo: Int = DIAS_MAXIMO,
             horas: List<LocalTime> = HORAS): List<LocalDate> =
        (0..diasMaximo).map { ahora.toLocalDate().plusDays(it.toLong()) }
            .filter { horasDisponibles(it, ahora, horas).isNotEmpty() }

    /** Instante absoluto ISO-8601 del [dia] y la [hora] en la [zona] dada. */
    fun instanteIso(dia: LocalDate, hora: LocalTime, zona: ZoneId): String =
        LocalDateTime.of(dia, hora).atZone(zona).toInstant().toString()
}
