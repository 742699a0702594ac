/*
 * Adapts a per-visit content-type function to index form by reading items at that position.
 */
package com.bravirel.agent.ui.ruta

import com.bravirel.agent.data.VisitaRuta

class RutaScreenItemContentType(
  private val contentType: Function1<VisitaRuta, Any?>,
  private val items: List<VisitaRuta>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
