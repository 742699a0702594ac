/*
 * Plain value holding an id and nombre, with ciudad optional.
 */
package com.bravirel.agent.data

data class SocioOption(
    val id: String,
    val nombre: String,
    val ciudad: String?
)
