/*
 * Click handler that makes the given day the chosen date in fechaState.
 */
package com.bravirel.agent.ui.supervisor

internal class ArmarRutaDialogDiaClick(
    private val dia: String,
    private val fechaState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        fechaState.value = dia
    }
}
