/*
 * Ignores its argument and returns null for any input.
 */
package com.bravirel.agent.ui.supervisor

private object EfectivoFilaSecondNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
