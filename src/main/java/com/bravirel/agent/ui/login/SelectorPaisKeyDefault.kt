package com.bravirel.agent.ui.login

/**
 * This always returns null, whatever argument it receives.
 */
internal object SelectorPaisKeyDefault : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
