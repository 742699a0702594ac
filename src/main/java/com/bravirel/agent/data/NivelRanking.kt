/*
 * A ranking position out of a total; both default to zero.
 */
package com.bravirel.agent.data

data class NivelRanking(
    val posicion: Int = 0,
    val total:    Int = 0,
)
