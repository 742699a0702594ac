package com.bravirel.agent.data

/** Resumen de entregas enviadas recientemente. */
data class EnviadosRecientes(val cantidad: Int, val enMs: Long)
