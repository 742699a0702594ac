package com.bravirel.agent.ui.ruta

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VisitaRuta

/**
 * Zero-argument callback that, when invoked, sets the shared ubicarA state to the visit it was
 * built with.
 */
internal class UbicarPrimera(
    private val v: VisitaRuta,
    private val ubicarA: MutableState<VisitaRuta?>
) : () -> Unit { override fun invoke() { ubicarA.value = v } }
