package com.bravirel.agent.data

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Avance del día en USD: cuánto del total planeado (lo cobrado más lo que
 * queda por cobrar) ya se cobró.
 */
object AvanceDelDia {

    /** Menos de medio centavo se trata como cero (redondeos de coma flotante). */
    private const val CENTAVO = 0.005

    /** Total planeado del día: cobrado hoy más pendiente de hoy, en USD. */
    fun total(cobradoUsd: Double, porCobrarUsd: Double): Double =
        maxOf(cobradoUsd, 0.0) + maxOf(porCobrarUsd, 0.0)

    /**
     * Fracción cobrada (0..1). Null = no hay total planeado.
     */
    fun fraccion(cobradoUsd: Double, porCobrarUsd: Double): Float? {
        val t = total(cobradoUsd, porCobrarUsd)
        if (t < CENTAVO) return null
        return (maxOf(cobradoUsd, 0.0) / t).toFloat().coerceIn(0f, 1f)
    }

    /**
     * ¿Se liquidó todo lo planeado? Solo se declara con un total conocido:
     * sin planeado no hay contra qué completar.
     */
    fun completo(cobradoUsd: Double, porCobrarUsd: Double): Boolean =
        total(cobradoUsd, porCobrarUsd) >= CENTAVO && porCobrarUsd <= CENTAVO

    /**
     * Porcentaje del día, coherente con la fracción. Null si no hay total
     * planeado. 100 SOLO cuando se cobró todo lo planeado; si no, como mucho 99.
     * Y si algo se cobró, el mínimo es 1%.
     */
    fun porcentaje(cobradoUsd: Double, porCobrarUsd: Double): Int? {
        val f = fraccion(cobradoUsd, porCobrarUsd) ?: return null
        if (completo(cobradoUsd, porCobrarUsd)) return 100
        val p = floor(f * 100.0 + 0.5).roundToInt().coerceAtMost(99)
        return if (p == 0 && cobradoUsd > CENTAVO) 1 else p
    }
}
