/*
 * Maps a list position to the key computed for that item.
 */
package com.bravirel.agent.ui.agenda

class ItemsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
