/*
 * Wraps dialing one discrepancy's phone as a no-argument function object, so it can serve wherever
 * a () -> Unit callback is expected.
 */
package com.bravirel.agent.ui.supervisor

import android.content.Context

import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.Llamar

/**
 * Pantalla "Entregas": marca el teléfono de la discrepancia.
 */
internal class LlamarDiscrepanciaAction(
    private val context: Context,
    private val discrepancia: Discrepancia,
) : () -> Unit {
    override fun invoke() {
        // The phone is read from the discrepancy at each invocation and passed with the stored
        // context to Llamar.marcar.
        Llamar.marcar(context, discrepancia.telefono)
    }
}
