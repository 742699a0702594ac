/*
 * Pairs optional requirement text with a met flag that defaults to false.
 */
package com.bravirel.agent.data

data class RequisitoNivel(val texto: String? = null, val cumple: Boolean = false)
