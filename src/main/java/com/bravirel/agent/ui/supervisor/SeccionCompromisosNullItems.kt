/*
 * Single shared function returning null for every input, whatever its type.
 */
package com.bravirel.agent.ui.supervisor

object SeccionCompromisosNullItems : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
