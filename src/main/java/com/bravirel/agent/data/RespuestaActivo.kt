/*
 * Pairs a success flag with an optional message; defaults mean failure without text.
 */
package com.bravirel.agent.data

data class RespuestaActivo(val success: Boolean = false, val mensaje: String? = null)
