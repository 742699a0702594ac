package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.CobradorDelEquipo
import com.bravirel.agent.data.TarjetaEquipo

/**
 * Abre la actividad del cobrador de la tarjeta mediante `abrirActividad`.
 */
private class EquipoAbrirCobrador(
    private val abrirActividad: (CobradorDelEquipo) -> Unit,
    private val tarjeta: TarjetaEquipo,
) : () -> Unit {
    /**
     * Reads tarjeta.cobrador at click time, from the tarjeta given at construction.
     */
    override fun invoke() = abrirActividad(tarjeta.cobrador)
}
