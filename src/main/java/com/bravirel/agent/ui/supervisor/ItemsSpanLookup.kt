/*
 * Maps a grid index to a span by passing the span scope and that index's item to span.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> by ({ scope: LazyGridItemSpanScope, i: Int ->
    val item = items[i]
    span(scope, item)
})
