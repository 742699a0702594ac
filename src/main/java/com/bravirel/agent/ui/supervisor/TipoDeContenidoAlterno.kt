package com.bravirel.agent.ui.supervisor

internal class TipoDeContenidoAlterno<T>(
    private val contentType: (T) -> Any?,
    private val items: kotlin.collections.List<T>
) : (Int) -> Any? {
    /**
     * Generic form of TipoDeContenido; the index must lie within items.
     */
    override fun invoke(it: kotlin.Int ): Any? { return contentType(items[it]) }
}
