package com.bravirel.agent.data

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Las fechas y horas en UTC se muestran en la hora del celular.
 */
object FechaLegible {

    // yyyy-MM-dd HH:mm (con " " o "T", segundos opcionales) seguido de "UTC" o "Z".
    private val UTC_EN_TEXTO = Regex(
        """(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2})(?::\d{2})?\s?(?:UTC|Z)\b""",
    )

    /**
     * No year is shown. At UTC-3, 23:30 UTC shows as 20:30, and the day can move back.
     */
    private val SALIDA = DateTimeFormatter.ofPattern("dd/MM HH:mm")

    /**
     * Reescribe en el texto las horas en UTC que traiga, mostrándolas en la
     * zona indicada. Lo que no es una hora pasa igual.
     */
    fun enHoraLocal(texto: String?, zona: ZoneId = ZoneId.systemDefault()): String? {
        if (texto == null) return null
        return UTC_EN_TEXTO.replace(texto) { m ->
            try {
                // Only five groups capture; seconds are matched but dropped.
                val (anio, mes, dia, hora, min) = m.destructured
                LocalDateTime.of(
                    anio.toInt(), mes.toInt(), dia.toInt(), hora.toInt(), min.toInt(),
                ).atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(zona)
                    .format(SALIDA)
            } catch (e: Exception) {
                // Out-of-range values such as month 13 throw, so the match is left as written.
                m.value
            }
        }
    }
}
