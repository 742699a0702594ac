package com.bravirel.agent.data

/**
 * Parámetros configurables de la app del Agente. Cualquiera que no se pase
 * usa su valor por defecto.
 *
 *  - cajaAvisoPct:        porcentaje de la meta en el que se avisa (80 = 80%).
 *  - compromisoMaxDias:   máximo de días para un compromiso.
 *  - compromisoHoras:     horas del día que se ofrecen como hora de compromiso.
 *  - cobroParcialTolerancia:
 *      margen para considerar un abono como PARCIAL en relación al monto a
 *      cobrar, en fracción: 0.995 = 0,5% de holgura. Es el límite exclusivo
 *      del parcial (esperado * tolerancia).
 *  - deServidor:          si los valores vinieron del servidor.
 */
data class ParametrosAsesor(
    val cajaAvisoPct: Double = 80.0,
    val compromisoMaxDias: Int = 7,
    val compromisoHoras: List<Int> = listOf(9, 12, 15, 18),
    val cobroParcialTolerancia: Double = 0.995,
    val deServidor: Boolean = false,
) {
    /** Fracción 0..1 de [cajaAvisoPct] (80 → 0.8). */
    val cajaAvisoFraccion: Double get() = cajaAvisoPct / 100.0

    /** `true` si `escrito` cubre menos del [cobroParcialTolerancia] de `esperado` → es parcial. */
    fun esAbonoParcial(escrito: Double, esperado: Double): Boolean =
        esperado > 0 && escrito > 0 && escrito < esperado * cobroParcialTolerancia
}
