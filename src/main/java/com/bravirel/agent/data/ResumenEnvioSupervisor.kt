package com.bravirel.agent.data

/**
 * Resumen del envío de labores de un supervisor.
 *
 * `enviados` son las que la base aceptó, `noAceptados` las que el motor procesó pero la
 * base rechazó.
 */
data class ResumenEnvioSupervisor(
    /** Las labores que la base aceptó. */
    val enviados: Int = 0,
    /** Las labores que el motor procesó y la base rechazó. */
    val noAceptados: Int = 0,
    /** No llegó conexión. */
    val sinRed: Boolean = false,
    /** La sesión del motor venció. */
    val sesionVencida: Boolean = false,
    /** El módulo no tiene instalada esta función. */
    val funcionAusente: Boolean = false,
    /** Motivo corto en español. */
    val motivo: String? = null,
    /** El motor siguió ocupado: las labores no se mandaron. */
    val ocupado: Boolean = false,
)
