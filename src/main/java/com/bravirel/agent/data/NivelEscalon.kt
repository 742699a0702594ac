/*
 * One level step: its order, state, optional requirements and what it unlocks.
 */
package com.bravirel.agent.data

data class NivelEscalon(
    val orden: Int = 0,
    val clave: String? = null,
    val nombre: String? = null,
    val estado: String? = null,
    val requisitos: List<RequisitoNivel>? = null,
    val desbloquea: DesbloqueaNivel? = null,
)
