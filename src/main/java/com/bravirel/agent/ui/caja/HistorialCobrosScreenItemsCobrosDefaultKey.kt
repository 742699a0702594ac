package com.bravirel.agent.ui.caja

// Tipo de contenido por defecto de los ítems de cobros: ninguno.
object HistorialCobrosScreenItemsCobrosDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item declares a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
