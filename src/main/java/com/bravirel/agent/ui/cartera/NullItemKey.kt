package com.bravirel.agent.ui.cartera

/** Tipo de contenido por defecto de un ítem: siempre null. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
