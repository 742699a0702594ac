/*
 * Key function returning null for every item it receives.
 */
package com.bravirel.agent.ui.agenda

object ItemsNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
