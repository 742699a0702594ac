/*
 * Generic form of TipoDeContenido, for lists of any element type.
 */
package com.bravirel.agent.ui.supervisor

internal class TipoDeContenidoAlterno<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
