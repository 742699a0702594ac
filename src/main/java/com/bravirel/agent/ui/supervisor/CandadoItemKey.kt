package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.CandadoPendiente

/**
 * Traduce el indice de la lista a la clave del candado en esa posicion.
 */
internal class CandadoItemKey(
    private val key: (CandadoPendiente) -> Any,
    private val items: List<CandadoPendiente>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
