/*
 * Maps an index i to contentType(items[i]); i must be within items.
 */
package com.bravirel.agent.ui.supervisor

class ItemContentTypeAtSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
