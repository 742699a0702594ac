package com.bravirel.agent.ui.alerts

/**
 * Resultado de la simulación de un pago: las cuotas a las que se aplica
 * el monto ingresado, lo que adelanta y lo que sobra. Sólo guarda ese
 * resultado, no distribuye nada por sí misma.
 */
data class VistaPreviaPago(
    /** Cuotas a las que se aplica el monto ingresado. */
    val aplica: List<CuotaAplicada> = emptyList(),
    /** Cuotas que el monto adelanta. */
    val adelantaCuotas: Int = 0,
    /** USD adelantado. */
    val adelantaUsd: Double = 0.0,
    /** USD que no se aplica a ninguna cuota. */
    val sobranteUsd: Double = 0.0,
) {
    /** Adelanta algo más allá del redondeo a centavos. */
    val adelanta: Boolean get() = adelantaUsd > 0.004
    /** Aplica a al menos una cuota. */
    val hayAplicacion: Boolean get() = aplica.isNotEmpty()
}
