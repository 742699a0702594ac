/*
 * Opens the receive confirmation for one return.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.Devolucion

/** Abre la confirmacion de recibir esta devolucion. */
internal class RecibirDevolucionAction(
    private val devolucion: Devolucion,
    private val recibirA: MutableState<Devolucion?>,
) : () -> Unit {
    override fun invoke() {
        // This only sets recibirA; nothing is sent here.
        recibirA.value = devolucion
    }

}
