/*
 * Maps a list index to contentType of that visit; an out-of-range index throws.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.VisitaRuta

class ItemContentTypeFunction(private val contentType: (VisitaRuta) -> Any?, private val items: List<VisitaRuta>) :
    (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
