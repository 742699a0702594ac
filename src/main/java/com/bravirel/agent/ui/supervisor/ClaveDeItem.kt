package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.GastoPorAvalar

internal class ClaveDeItem(
    private val key: (GastoPorAvalar) -> Any,
    private val items: kotlin.collections.List<com.bravirel.agent.data.GastoPorAvalar>
) : (Int) -> Any {
    /**
     * Maps a list index to that expense's key; the index must be in range.
     */
    override fun invoke(it: kotlin.Int ): Any { return key(items[it]) }
}
