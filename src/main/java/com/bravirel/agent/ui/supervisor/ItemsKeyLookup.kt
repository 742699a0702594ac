/*
 * Maps a grid index to key applied to that index's item.
 */
package com.bravirel.agent.ui.supervisor

class ItemsKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any?> by ({ i: Int ->
    val item = items[i]
    key(item)
})
