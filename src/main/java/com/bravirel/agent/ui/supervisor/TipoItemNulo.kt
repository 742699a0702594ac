/*
 * Content-type function that ignores its item and always returns null.
 */
package com.bravirel.agent.ui.supervisor

internal object TipoItemNulo : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? { return null }
}
