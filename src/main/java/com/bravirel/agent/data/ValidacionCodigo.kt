/*
 * Validation reply; by default valido is false and every text field null.
 */
package com.bravirel.agent.data

data class ValidacionCodigo(
    val valido: Boolean = false,
    val franquicia: String? = null,
    val ciudad: String? = null,
    val mensaje: String? = null,
    val pais: String? = null
)
