/*
 * Click handler that stores its grace request as the open support item, replacing whatever was
 * stored before.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.GraciaPorAvalar

internal class AbrirSoporteGracia(
    private val gracia: GraciaPorAvalar,
    private val soporteAbierto: MutableState<GraciaPorAvalar?>
) : () -> Unit {
    override fun invoke() { soporteAbierto.value = gracia }
}
