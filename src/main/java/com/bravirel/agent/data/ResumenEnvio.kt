package com.bravirel.agent.data

/**
 * Resumen de un envío de labores al motor.
 */
data class ResumenEnvio(
    val enviados: Int = 0,
    val rechazados: Int = 0,
    val sinRed: Boolean = false,
    val sesionVencida: Boolean = false,
    /** El motor estaba ocupado: nada salió, hay que reintentar luego. */
    val ocupado: Boolean = false,
)
