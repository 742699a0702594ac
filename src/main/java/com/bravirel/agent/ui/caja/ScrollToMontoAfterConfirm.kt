/*
 * Once an amount is confirmed, hides the keyboard, drops focus, waits, then animates the scroll to
 * the stored vertical offset of the amount field.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Scroll monto tras confirmar.
 */
suspend fun scrollToMontoAfterConfirm(
    tecladoDelCuadro: SoftwareKeyboardController?,
    focoDelCuadro: FocusManager,
    desplazamiento: ScrollState,
    montoConfirmado: MutableState<Double?>,
    yMonto: MutableIntState
) {
    // Without a confirmed amount nothing is hidden or scrolled.
    if (montoConfirmado.value == null) return
    tecladoDelCuadro?.hide()
    focoDelCuadro.clearFocus()
    kotlinx.coroutines.delay(300L)
    // yMonto is read only after the 300 ms wait, so an offset updated during the pause is the one
    // used.
    desplazamiento.animateScrollTo(yMonto.intValue)
}
