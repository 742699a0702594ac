package com.bravirel.agent.ui.supervisor

// Obtiene el tipo de contenido del elemento en la posición dada.
private class ItemContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be a valid index into items, or the lookup throws.
        return contentType(items[index])
    }
}
