package com.bravirel.agent.ui.supervisor

/** Traduce el índice de la lista perezosa al contentType de su elemento. */
internal fun <T> SobrantesContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index -> contentType(items[index]) }
