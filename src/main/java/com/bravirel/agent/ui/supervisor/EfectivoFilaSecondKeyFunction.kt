/*
 * Turns a per-row key function into an index-based one by applying it to the entry of items at
 * that index.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.CobroSinConexionFila

private class EfectivoFilaSecondKeyFunction(private val key: (CobroSinConexionFila) -> Any, private val items: List<CobroSinConexionFila>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
