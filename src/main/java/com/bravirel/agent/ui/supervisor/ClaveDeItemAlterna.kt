/*
 * Generic form of ClaveDeItem: maps an index to its item's key.
 */
package com.bravirel.agent.ui.supervisor

internal class ClaveDeItemAlterna<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any { return key(items[index]) }
}
