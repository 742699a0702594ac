package com.bravirel.agent.ui.ruta

/** Valor por defecto (`null`) de `contentType` en `items()`. */
internal object DefaultItemKey : (Any) -> Any? {
    /**
     * Every visit gets the same null content type, whatever its data.
     */
    override fun invoke(item: Any): Any? = null
}
