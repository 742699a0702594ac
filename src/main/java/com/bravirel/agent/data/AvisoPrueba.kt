package com.bravirel.agent.data

/**
 * Resultado de la prueba del aviso.
 */
data class AvisoPrueba(
    val ok: Boolean = false,
    val motivo: String? = null
)
