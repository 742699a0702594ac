package com.bravirel.agent.ui.login

/**
 * This always returns null, whatever argument it receives.
 */
internal object SelectorPaisKeyDefault : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
