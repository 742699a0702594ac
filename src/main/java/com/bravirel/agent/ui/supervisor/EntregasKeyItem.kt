package com.bravirel.agent.ui.supervisor

/** Key por item devuelta por [key]. */
private class EntregasKeyItem(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items; key is called on every invoke.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
