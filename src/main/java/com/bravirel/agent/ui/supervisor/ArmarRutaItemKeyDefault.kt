package com.bravirel.agent.ui.supervisor

// Default content type for each item: none.
private object ArmarRutaItemKeyDefault : (Any?) -> Any? {
    /**
     * A null result means no custom value, so the list uses its default.
     */
    override fun invoke(item: Any?): Any? = null
}
