/*
 * Maps a grid index to contentType of the item at that index.
 */
package com.bravirel.agent.ui.supervisor

class ItemsContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> by ({ i: Int ->
    val item = items[i]
    contentType(item)
})
