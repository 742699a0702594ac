/*
 * Maps a list position to the content type of that item.
 */
package com.bravirel.agent.ui.agenda

class ItemsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
