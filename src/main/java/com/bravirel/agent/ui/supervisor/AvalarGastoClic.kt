/*
 * Click handler that stages an AVALAR_GASTO pending action built from the expense. No request is
 * sent here.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AccionAval
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GastoPorAvalar

internal class AvalarGastoClic(
    private val gasto: GastoPorAvalar,
    private val errorAccion: MutableState<String?>,
    private val pendiente: MutableState<AccionPendiente?>
) : () -> Unit {
    override fun invoke() {
        // Clears the previous error first, so an earlier failure message is not shown next to the
        // new action.
        errorAccion.value = null; pendiente.value = AccionPendiente(
            AccionAval.AVALAR_GASTO, gasto.id, nombreGasto(gasto), AvalesLogica.montoGasto(gasto)
        )
    }
}
