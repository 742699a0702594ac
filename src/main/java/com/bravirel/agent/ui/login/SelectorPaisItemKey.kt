/*
 * Maps an index to the key computed for the item at that index.
 */
package com.bravirel.agent.ui.login

internal class SelectorPaisItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
