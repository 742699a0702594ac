/*
 * Pairs an optional code with an optional name, both defaulting to null.
 */
package com.bravirel.agent.data

data class CodigoYNombre(val codigo: String? = null, val nombre: String? = null)
