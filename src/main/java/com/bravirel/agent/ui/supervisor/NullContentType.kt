package com.bravirel.agent.ui.supervisor

// Tipo de contenido por defecto de cada elemento: siempre null.
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Returning null for every item puts all items in one content type.
        return null
    }
}
