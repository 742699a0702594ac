/*
 * Key function that returns null for every item, so items get no explicit key.
 */
package com.bravirel.agent.ui.login

internal object SelectorPaisKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
