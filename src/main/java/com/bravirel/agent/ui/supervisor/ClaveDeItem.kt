/*
 * Maps a list index to the key of the expense at that position.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.GastoPorAvalar

internal class ClaveDeItem(
    private val key: (GastoPorAvalar) -> Any,
    private val items: List<GastoPorAvalar>
) : (Int) -> Any {
    override fun invoke(index: Int): Any { return key(items[index]) }
}
