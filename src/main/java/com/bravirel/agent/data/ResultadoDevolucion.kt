/*
 * Holds a return result: both flags default to false, both texts to null.
 */
package com.bravirel.agent.data

data class ResultadoDevolucion(
    val success:     Boolean = false,
    val vencida:     Boolean = false,
    val comprobante: String? = null,
    val mensaje:     String? = null
)
