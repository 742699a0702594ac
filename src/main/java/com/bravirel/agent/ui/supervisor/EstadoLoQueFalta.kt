package com.bravirel.agent.ui.supervisor

import com.bravirel.agent.data.TarjetaAsesor

/** Estado de "Lo que falta": cargando, no se pudo, o listo con las tarjetas de los asesores. */
sealed class EstadoLoQueFalta {
    /**
     * Cargando carries no data, so one shared object serves every load.
     */
    object Cargando : EstadoLoQueFalta()
    data class NoSePudo(val motivo: String) : EstadoLoQueFalta()
    data class Listo(
        val tarjetas: List<TarjetaAsesor>,
        val noRevisado: List<String>,
    ) : EstadoLoQueFalta()
}
