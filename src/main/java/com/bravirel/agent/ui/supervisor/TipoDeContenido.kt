/*
 * Maps a list index to the content type of the expense at that position.
 */
package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.GastoPorAvalar

internal class TipoDeContenido(
    private val contentType: (GastoPorAvalar) -> Any?,
    private val items: List<GastoPorAvalar>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
