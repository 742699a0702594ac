/*
 * Maps a list index to the key of the visit at that position.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.VisitaRuta

class ItemKeyFunction(private val key: (VisitaRuta) -> Any, private val items: List<VisitaRuta>) :
    (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
