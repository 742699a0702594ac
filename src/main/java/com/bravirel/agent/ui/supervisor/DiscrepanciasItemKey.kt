package com.bravirel.agent.ui.supervisor

/** Traduce el índice de la lista perezosa a la clave de su elemento. */
internal fun <T> DiscrepanciasItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
