/*
 * Content-type function that ignores its item and always returns null.
 */
package com.bravirel.agent.ui.supervisor

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
