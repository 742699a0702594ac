/*
 * Zero-argument callback that, when invoked, sets the shared cobrarA state to the visit it was
 * built with.
 */
package com.bravirel.agent.ui.ruta

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.VisitaRuta

internal class CobrarVisitaPrimera(
    private val v: VisitaRuta,
    private val cobrarA: MutableState<VisitaRuta?>
) : () -> Unit { override fun invoke() { cobrarA.value = v } }
