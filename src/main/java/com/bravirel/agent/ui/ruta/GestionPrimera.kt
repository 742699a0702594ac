/*
 * Zero-argument callback that, when invoked, sets the shared gestionA state to the visit it was
 * built with.
 */
package com.bravirel.agent.ui.ruta

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VisitaRuta

internal class GestionPrimera(
    private val v: VisitaRuta,
    private val gestionA: MutableState<VisitaRuta?>
) : () -> Unit { override fun invoke() { gestionA.value = v } }
