package com.bravirel.agent.data

/**
 * Logica pura de la agenda, sin Android ni JSON.
 */
object AgendaLogica {

    /** Etiqueta visible para el estado de un item; un vencido con algo pagado
     *  (mas de 0.004 USD) se muestra como pago parcial. */
    fun etiquetaEstado(estado: String, pagadoUsd: Double? = null): String = when (estado) {
        "cumplido" -> "CUMPLIDO"
        "anulado" -> "ANULADO"
        "vencido" -> {
            // A null payment counts as nothing paid.
            val pago = pagadoUsd ?: 0.0
            // A payment of exactly 0.004 still shows "No pagó"; 0.005 counts as partial.
            if (pago > 0.004) "Pagó una parte" else "No pagó"
        }
        else -> "PENDIENTE"
    }
}
