/*
 * Maps index i to key(items[i]), the same lookup as ItemKeyAt.
 */
package com.bravirel.agent.ui.supervisor

class ItemKeyAtSecond(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
