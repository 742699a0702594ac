package com.bravirel.agent.ui.supervisor

/** Tipo de contenido del item devuelto por [contentType]. */
private class EntregasContentTypeItem(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
