/*
 * While the keyboard is open and the amount field is focused, waits briefly and animates the
 * scroll to the amount's offset.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Scroll monto al teclado abierto.
 */
suspend fun scrollToMontoWhenKeyboardOpen(
    tecladoAbierto: Boolean,
    desplazamiento: ScrollState,
    montoEnFoco: MutableState<Boolean>,
    yMonto: MutableIntState
) {
    // Both conditions must hold; if either is false it returns without delay or scroll.
    if (!tecladoAbierto || !montoEnFoco.value) return
    kotlinx.coroutines.delay(150L)
    desplazamiento.animateScrollTo(yMonto.intValue)
}
