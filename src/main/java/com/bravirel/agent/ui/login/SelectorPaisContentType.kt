/*
 * Maps an index to the content type of the item at that index in items.
 */
package com.bravirel.agent.ui.login

internal class SelectorPaisContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
