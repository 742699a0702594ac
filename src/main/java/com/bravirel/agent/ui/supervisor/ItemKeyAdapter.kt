package com.bravirel.agent.ui.supervisor

// Obtiene la clave del elemento en la posición dada.
private class ItemKeyAdapter(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must be a valid index into items, or the lookup throws.
        return key(items[index])
    }
}
