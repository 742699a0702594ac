/*
 * Click handler that stages an AVALAR_GRACIA pending action for a grace request and clears any
 * earlier error. No request is sent here.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.AccionAval
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GraciaPorAvalar

internal class AvalarGraciaClic(
    private val gracia: GraciaPorAvalar,
    private val errorAccion: MutableState<String?>,
    private val pendiente: MutableState<AccionPendiente?>
) : () -> Unit {
    override fun invoke() {
        // A null client name falls back to the label "El cliente". The detail is the text parsed
        // out of the raw request field.
        errorAccion.value = null; pendiente.value = AccionPendiente(
            AccionAval.AVALAR_GRACIA,
            gracia.id,
            gracia.cliente ?: "El cliente",
            AvalesLogica.parsearSolicitud(gracia.solicitud).texto
        )
    }
}
