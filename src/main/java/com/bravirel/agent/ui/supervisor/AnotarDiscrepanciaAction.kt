package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.Discrepancia

/**
 * "Anotar acción": marca la discrepancia sobre la que el supervisor
 * va a dejar una anotación.
 */
internal class AnotarDiscrepanciaAction(
    private val discrepancia: Discrepancia,
    private val anotarEnState: MutableState<Discrepancia?>,
) : () -> Unit {
    /**
     * Only one discrepancy can be marked at a time. Each call replaces the previous one, and
     * nothing here clears it.
     */
    override fun invoke() {
        anotarEnState.value = discrepancia
    }
}
