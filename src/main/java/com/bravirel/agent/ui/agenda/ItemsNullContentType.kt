/*
 * Content-type function returning null for every item it receives.
 */
package com.bravirel.agent.ui.agenda

object ItemsNullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
