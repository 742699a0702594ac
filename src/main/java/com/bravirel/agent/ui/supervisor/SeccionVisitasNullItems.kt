/*
 * Function object mapping any item, null included, to null.
 */
package com.bravirel.agent.ui.supervisor

object SeccionVisitasNullItems : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
