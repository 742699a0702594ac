/*
 * Maps a lazy-list index to the content type that contentType gives its CandadoPendiente.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.CandadoPendiente

internal class CandadoItemContentType(
    private val contentType: (CandadoPendiente) -> Any?,
    private val items: List<CandadoPendiente>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
