/*
 * Function that ignores its argument and always returns null.
 */
package com.bravirel.agent.ui.ruta

object RutaScreenNullItems : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
