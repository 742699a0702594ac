/*
 * Turns a list index into the key computed from the visit at that position.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.VisitaRuta

class RutaScreenItemKey(
  private val key: Function1<VisitaRuta, Any>,
  private val items: List<VisitaRuta>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
