package com.bravirel.agent.data

/**
 * Umbrales de la cola offline.
 */
data class LimitesCola(
    val maxPendientes: Int = CobrosLogica.MAX_PENDIENTES_PRUDENCIA,
    val maxMontoUsd: Double = CobrosLogica.MAX_MONTO_USD_PRUDENCIA,
    /** Horas máximas de revisión; null si no se definió. */
    val horasRevision: Int? = null,
    /** Tolerancia de desfase de reloj en minutos; null si no se definió. */
    val toleranciaRelojMin: Int? = null,
    // true si los límites vienen de la configuración del servidor.
    val deServidor: Boolean = false
)
