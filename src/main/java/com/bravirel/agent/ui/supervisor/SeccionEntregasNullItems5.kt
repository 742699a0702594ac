/*
 * Object implementing a one-argument function that answers null for any value.
 */
package com.bravirel.agent.ui.supervisor

object SeccionEntregasNullItems5 : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
