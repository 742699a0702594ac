package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.Discrepancia

/**
 * "Resolver": marca la discrepancia que el supervisor va a resolver.
 */
internal class ResolverDiscrepanciaAction(
    private val discrepancia: Discrepancia,
    private val resolverEnState: MutableState<Discrepancia?>,
) : () -> Unit {
    /**
     * Each call overwrites any earlier marked discrepancy. This action never resets the state to
     * null.
     */
    override fun invoke() {
        resolverEnState.value = discrepancia
    }
}
