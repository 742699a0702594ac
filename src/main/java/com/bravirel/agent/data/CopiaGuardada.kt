package com.bravirel.agent.data

/** Una copia sin conexión: el JSON guardado y cuándo se guardó (ms). */
data class CopiaGuardada(val json: String, val guardadaMs: Long)
