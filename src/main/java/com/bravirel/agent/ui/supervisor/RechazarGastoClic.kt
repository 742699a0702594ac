/*
 * Click handler that stages a RECHAZAR_GASTO pending action for an expense. It matches
 * AvalarGastoClic except for the action kind.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AccionAval
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GastoPorAvalar

internal class RechazarGastoClic(
    private val gasto: GastoPorAvalar,
    private val errorAccion: MutableState<String?>,
    private val pendiente: MutableState<AccionPendiente?>
) : () -> Unit {
    override fun invoke() {
        // Clearing the error first keeps an earlier failure message from showing beside this new
        // action.
        errorAccion.value = null; pendiente.value = AccionPendiente(
            AccionAval.RECHAZAR_GASTO, gasto.id, nombreGasto(gasto), AvalesLogica.montoGasto(gasto)
        )
    }
}
