package com.bravirel.agent.ui.alerts

import com.bravirel.agent.data.AgentAlert
import com.bravirel.agent.data.PagoReportado

/**
 * Lo puro de qué alertas se muestran, sin Android para que se pueda probar.
 */
object AlertasVisibles {

    /** Tipo de alerta de un aviso de pago reportado. */
    const val TIPO_PAGO_REPORTADO = "payment_report_requested"

    /** Hay algún aviso de pago reportado entre las alertas. */
    fun hayAvisosDePago(alertas: List<AgentAlert>): Boolean =
        alertas.any { it.tipo == TIPO_PAGO_REPORTADO }

    /**
     * Las alertas a mostrar: un aviso de pago con alerta asociada sólo queda si
     * esa alerta está entre las anotaciones pendientes del cobrador. Null
     * significa que todavía no han cargado, y entonces se muestran todas.
     */
    fun filtrar(alertas: List<AgentAlert>, pendientes: List<PagoReportado>?): List<AgentAlert> {
        // With null, every alert is returned unchanged. Reports without an alertId add nothing,
        // and an empty list hides every payment notice that has an alertId.
        val anotadas = pendientes?.mapNotNull { it.alertId }?.toSet() ?: return alertas
        // Non-payment alerts always pass. A payment notice with no metadata or no alertId is also
        // kept.
        return alertas.filter { a ->
            a.tipo != TIPO_PAGO_REPORTADO || (a.metadata?.alertId?.let { it in anotadas } ?: true)
        }
    }
}
