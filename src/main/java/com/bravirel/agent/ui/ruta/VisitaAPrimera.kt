package com.bravirel.agent.ui.ruta

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VisitaRuta

/**
 * Zero-argument callback that, when invoked, sets the shared visitaA state to the visit it was
 * built with.
 */
internal class VisitaAPrimera(
    private val v: VisitaRuta,
    private val visitaA: MutableState<VisitaRuta?>
) : () -> Unit { override fun invoke() { visitaA.value = v } }
