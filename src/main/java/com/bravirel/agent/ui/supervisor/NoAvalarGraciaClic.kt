/*
 * Click handler that stages a NO_AVALAR_GRACIA pending action for a grace request and clears any
 * earlier error. It matches AvalarGraciaClic except for the action kind.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AccionAval
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GraciaPorAvalar

internal class NoAvalarGraciaClic(
    private val gracia: GraciaPorAvalar,
    private val errorAccion: MutableState<String?>,
    private val pendiente: MutableState<AccionPendiente?>
) : () -> Unit {
    override fun invoke() {
        // A null client name falls back to "El cliente". The detail is the parsed request text.
        errorAccion.value = null; pendiente.value = AccionPendiente(
            AccionAval.NO_AVALAR_GRACIA,
            gracia.id,
            gracia.cliente ?: "El cliente",
            AvalesLogica.parsearSolicitud(gracia.solicitud).texto
        )
    }
}
