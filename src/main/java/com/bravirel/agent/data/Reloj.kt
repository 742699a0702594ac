package com.bravirel.agent.data

/**
 * Abstracción de tiempo.
 *
 * ahoraMs() = tiempo de calendario. elapsedMs() = ms de un reloj monotónico.
 */
interface Reloj {
    fun ahoraMs(): Long
    /**
     * Use for intervals: unlike ahoraMs, it does not jump when the wall clock is changed.
     */
    fun elapsedMs(): Long
}
