/*
 * Supplies a contentType lambda for lazy list items that returns null for any input.
 */
package com.bravirel.agent.ui.supervisor

internal val DiscrepanciasNullContentType: (Any?) -> Any? = { null }
