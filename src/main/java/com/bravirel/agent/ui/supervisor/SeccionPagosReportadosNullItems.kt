/*
 * Constant function: every call, including with null, produces null.
 */
package com.bravirel.agent.ui.supervisor

object SeccionPagosReportadosNullItems : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
