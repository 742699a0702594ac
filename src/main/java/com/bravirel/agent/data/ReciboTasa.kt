/*
 * Holds a receipt's rate values, with mercado as the only text property.
 */
package com.bravirel.agent.data

data class ReciboTasa(
    val aplicada: Double? = null,
    val referencia: Double? = null,
    val mercado: String? = null,
    val diferencial: Double? = null
)
