/*
 * Holds one advisor and one surplus and, when invoked as a () -> Unit, writes them into shared
 * Compose state.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.SobranteAbierto

internal class ResolverSobranteLambda(
    private val asesor: AsesorCortes,
    private val sobrante: SobranteAbierto,
    private val resolverSobranteEn: MutableState<Pair<AsesorCortes, SobranteAbierto>?>,
    private val avisoCorte: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        resolverSobranteEn.value = asesor to sobrante
        // Any earlier cut notice is cleared on each call, after the pair is set.
        avisoCorte.value = null
    }
}
