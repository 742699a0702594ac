package com.bravirel.agent.data

/**
 * Cerrojo que serializa las renovaciones de token: a lo sumo una renovacion a la
 * vez por proceso.
 */
private val CERROJO_RENOVACION = Any()
