/*
 * Rate result whose defaults mean unavailable, zero rates and null texts.
 */
package com.bravirel.agent.data

data class TasaCobroResult(
    val available: Boolean = false,
    val efectiva: Double = 0.0,
    val diferencial: Double = 0.0,
    val mercado: String? = null,
    val fuente: String? = null,
    val motivo: String? = null
)
