/*
 * A click callback that marks an advisor for a forced cut and clears any earlier cut notice, by
 * writing two shared states.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.AsesorCortes

internal class ForzarCorteAction(
    private val cortes: AsesorCortes,
    private val forzarA: MutableState<AsesorCortes?>,
    private val avisoCorte: MutableState<String?>,
) :
    Function0<Unit> {
    override fun invoke() {
        forzarA.value = cortes
        avisoCorte.value = null
    }
}
