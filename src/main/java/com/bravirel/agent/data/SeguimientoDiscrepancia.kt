/*
 * Data holder for one discrepancy follow-up; every field has a default, so any subset can be
 * supplied.
 */
package com.bravirel.agent.data

data class SeguimientoDiscrepancia(
    val fecha: String? = null,
    val por: String? = null,
    val nota: String? = null,
    val contactado: Boolean = false
)
