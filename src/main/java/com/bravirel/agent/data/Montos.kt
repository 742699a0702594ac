package com.bravirel.agent.data

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formato de montos/cantidades a la convención latinoamericana: punto
 * de MILES y COMA decimal.
 *   1234567.5 → "1.234.567,50"
 */
object Montos {

    private fun formato(decimales: Int): DecimalFormat {
        // With zero decimals there is no decimal comma, so 1234.6 → "1.235".
        val patron = if (decimales == 0) "#,##0" else "#,##0." + "0".repeat(decimales)
        // Locale.ROOT with explicit separators keeps the output the same whatever the device
        // locale is.
        val simbolos = DecimalFormatSymbols(Locale.ROOT).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }
        return DecimalFormat(patron, simbolos).apply {
            // HALF_UP rounds 0.125 to "0,13", where DecimalFormat's default HALF_EVEN would give
            // "0,12".
            roundingMode = RoundingMode.HALF_UP
        }
    }

    /**
     * Número sin moneda, con [decimales] cifras decimales fijas.
     * Un valor nulo se muestra como cero.
     */
    fun num(v: Double?, decimales: Int = 2): String = formato(decimales).format(v ?: 0.0)

    /** Monto en dólares: "1.234.567,50 USD". */
    fun usd(v: Double?): String = num(v) + " USD"

    /** Monto con moneda libre: "200.000,00 Bs". */
    fun conMoneda(v: Double?, moneda: String?): String =
        num(v) + (moneda?.trim()?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
}
