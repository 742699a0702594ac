package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.RutaDeAsesor

// Seleccionar o quitar el filtro de fecha: tocar la fecha de hoy quita el
// filtro; tocar otra fecha la selecciona.
internal class SeleccionarFecha(private val estado: EstadoDelAsesor, private val dia: String?, private val ruta: RutaDeAsesor?) : () -> Unit {
    override fun invoke() {
        // If ruta is null, any non-null dia is selected; a null dia clears the filter.
        estado.fecha = if (dia != ruta?.hoy) dia else null
    }
}
