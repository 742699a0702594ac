package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.RutaDeAsesor

// Seleccionar o quitar el filtro de fecha: tocar la fecha de hoy quita el
// filtro; tocar otra fecha la selecciona.
internal class SeleccionarFecha(private val estado: EstadoDelAsesor, private val d: String?, private val r: RutaDeAsesor?) : () -> Unit {
    override fun invoke() {
        // If r is null, any non-null d is selected; a null d clears the filter.
        estado.fecha = if (d != r?.hoy) d else null
    }
}
