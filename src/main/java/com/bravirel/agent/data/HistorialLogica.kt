package com.bravirel.agent.data

import java.time.LocalDate
import java.util.Locale

/**
 * Lógica pura (sin Android) del historial de cobros: rango de fechas,
 * formateo de montos/fechas y etiquetas.
 */
object HistorialLogica {

    // Presets del selector de rango.
    const val OPCION_HOY = 0
    const val OPCION_SEMANA = 1
    const val OPCION_MES = 2       // últimos 30 días
    const val OPCION_MES_ACTUAL = 3 // 1ro del mes → hoy

    /** Rango "YYYY-MM-DD" (desde, hasta) para el preset. Incluye hoy. Pura → testeable. */
    fun rango(opcion: Int, hoy: LocalDate = LocalDate.now()): Pair<String, String> {
        // The current month has no fixed length, so it is handled before the day count; on the 1st
        // the range is just today.
        if (opcion == OPCION_MES_ACTUAL)
            return hoy.withDayOfMonth(1).toString() to hoy.toString()
        val dias = when (opcion) {
            OPCION_HOY -> 0L
            OPCION_SEMANA -> 6L // "últimos 7 días"
            else -> 29L        // "últimos 30 días"
        }
        // Subtracting N days yields N+1 calendar days because today is included, so the week
        // preset on day 22 starts on day 16.
        return hoy.minusDays(dias).toString() to hoy.toString()
    }

    /** Monto formateado con Montos.usd; null cuenta como 0. */
    fun usd(v: Double?): String = Montos.usd(v ?: 0.0)

    /** Monto de las tarjetas resumen, formateado con Montos.usd; null cuenta como 0. */
    fun montoGrande(v: Double?): String = Montos.usd(v ?: 0.0)

    /** Suma del efectivo en caja de cada día del rango. */
    fun efectivoEnCaja(h: HistorialCobros?): Double =
        h?.porDia.orEmpty().sumOf { it.efectivoEnCajaUsd ?: 0.0 }

    /** Suma de los otros medios de pago de cada día del rango. */
    fun otrosMedios(h: HistorialCobros?): Double =
        h?.porDia.orEmpty().sumOf { it.otrosUsd ?: 0.0 }

    /** Forma de pago legible ("cash" → "Efectivo"). */
    fun forma(f: String?): String = when (f) {
        "cash" -> "Efectivo"
        "mobile" -> "Pago inmediato"
        "transfer" -> "Transferencia"
        // Any other unknown value is shown as received.
        null, "" -> "—"
        else -> f
    }

    /** Etiqueta del ciclo del efectivo (campo `estado`) según la vista
     *  (propio/ajeno). Pura → testeable. */
    fun estadoCaja(estado: String?, propio: Boolean): String {
        val de = if (propio) "tu" else "su"
        return when (estado) {
            "en_caja" -> "En $de caja"
            "en_entrega" -> "Esperando firma"
            "cerrado" -> "Cerrado"
            "fuera_de_su_caja" -> "No pasa por $de caja"
            else -> ""
        }
    }

    /** True si el estado es en_caja o en_entrega. Pura → testeable. */
    fun cajaPendiente(estado: String?): Boolean =
        estado == "en_caja" || estado == "en_entrega"

    /** Qué cuota(s) del plan se cobraron: "cuota 2", "cuotas 2 y 3",
     *  "cuotas 2, 3 y 4". Vacío si no hay números de cuota. Con "adelanto"
     *  si alguna cuota vino marcada como adelantada. Pura → testeable. */
    fun cuotas(c: List<CuotaCobrada>?): String {
        // Null numbers are dropped and duplicates merged, so cuotas [3, 2, 3] read "cuotas 2 y 3".
        val nums = (c.orEmpty()).mapNotNull { it.numero }.distinct().sorted()
        if (nums.isEmpty()) return ""
        val base = when (nums.size) {
            1 -> "cuota ${nums[0]}"
            2 -> "cuotas ${nums[0]} y ${nums[1]}"
            else -> "cuotas ${nums.dropLast(1).joinToString(", ")} y ${nums.last()}"
        }
        // Checked over the whole list, including entries without a number, once at least one
        // number exists.
        val adelanto = c.orEmpty().any { it.adelantada == true }
        return if (adelanto) "$base · adelanto" else base
    }

    /** "lun 22/06" desde una fecha ISO ("2026-06-22"). Vacío si null, en blanco o inválida. */
    fun diaLargo(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        // take(10) keeps only the date part of a timestamp; any parse failure returns "" instead
        // of throwing.
        val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return ""
        // ISO dayOfWeek 1=lun..7=dom → array indexado en 0.
        val dow = arrayOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return "${dow[d.dayOfWeek.value - 1]} ${"%02d/%02d".format(Locale.US, d.dayOfMonth, d.monthValue)}"
    }

    /** Singular/plural en español: "1 cobro" / "3 cobros". */
    fun plural(n: Int?, uno: String, varios: String): String =
        "${n ?: 0} ${if (n == 1) uno else varios}"

    /** Cobros contados en `cantidad` que no vienen en el listado `cobros`
     *  (nunca negativo). Pura → testeable. */
    fun ocultos(h: HistorialCobros?): Int {
        // Without `cantidad` there is no total to compare with, so nothing counts as hidden.
        val cantidad = h?.cantidad ?: return 0
        // With cantidad 50 and 20 listed this gives 30; a list longer than cantidad gives 0.
        return (cantidad - (h.cobros?.size ?: 0)).coerceAtLeast(0)
    }

    /** Etiqueta legible del estado de un compromiso
     *  ("pendiente"/"cumplido"/"vencido"/"anulado"); otros valores con la
     *  primera letra en mayúscula. Pura → testeable. */
    fun estadoCompromiso(e: String?): String = when (e) {
        // Only the first character changes case, so "en_mora" becomes "En_mora".
        null, "" -> ""
        "pendiente" -> "Pendiente"
        "cumplido" -> "Cumplido"
        "vencido" -> "Vencido"
        "anulado" -> "Anulado"
        else -> e.replaceFirstChar { it.uppercase() }
    }

    /** Etiqueta legible del estado de un pago reportado.
     *  null/"" → mostrar nada. Pura → testeable. */
    fun estadoPagoReportado(e: String?): String = when (e) {
        null, "" -> ""
        "pendiente" -> "Por confirmar"
        "confirmado" -> "Confirmado"
        "rechazado" -> "Rechazado"
        else -> e.replaceFirstChar { it.uppercase() }
    }

    /** Etiqueta legible del estado de una entrega.
     *  Mismo patrón que estadoPagoReportado: null/"" → mostrar nada. Pura → testeable. */
    fun estadoEntrega(e: String?): String = when (e) {
        null, "" -> ""
        "declarada" -> "Por firmar"
        "rechazada" -> "Rechazada"
        "confirmada" -> "Firmada"
        else -> e.replaceFirstChar { it.uppercase() }
    }
}
