/*
 * Adapts a per-item key function to index-based lookup through items[index].
 */
package com.bravirel.agent.ui.supervisor

private class ArmarRutaDiasItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
