package com.bravirel.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Lleva a la pestaña Alertas cuando se pidió abrirlas. Cada pedido nuevo se
 *  atiende una sola vez, y solo con la sesión iniciada. */
internal class AlertasPendientesAviso(
    private val activity: MainActivity,
    private val pedidoAtendido: MutableIntState, private val isLoggedIn: MutableState<Boolean>,
    private val currentTab: MutableIntState
) {
    suspend operator fun invoke() {
        // Requests are a count, so any count above the last handled one switches the tab once,
        // however many arrived in between.
        if (activity.pedidoAbrirAlertas > pedidoAtendido.intValue && isLoggedIn.value) {
            currentTab.intValue = 2
            pedidoAtendido.intValue = activity.pedidoAbrirAlertas
        }
    }
}
