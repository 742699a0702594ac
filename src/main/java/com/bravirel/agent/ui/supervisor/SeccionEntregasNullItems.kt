/*
 * Stateless object whose invoke discards the given item and yields null.
 */
package com.bravirel.agent.ui.supervisor

object SeccionEntregasNullItems : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
