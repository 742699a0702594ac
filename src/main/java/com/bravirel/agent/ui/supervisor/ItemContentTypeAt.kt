/*
 * Turns a per-item content-type function into one taking a list index.
 */
package com.bravirel.agent.ui.supervisor

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
