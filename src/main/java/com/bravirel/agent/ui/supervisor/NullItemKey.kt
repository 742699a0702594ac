package com.bravirel.agent.ui.supervisor

/** Valor por defecto de los items: siempre devuelve null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so the result is null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
