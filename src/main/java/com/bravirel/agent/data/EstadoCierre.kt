package com.bravirel.agent.data

/** Estado de "¿puede hacer el cierre hoy?". */
sealed class EstadoCierre {
    object YaCerrado : EstadoCierre()
    /**
     * horaInicio is nullable, so the start hour may be unknown.
     */
    data class AunNoEsHora(val horaInicio: Int?) : EstadoCierre()
    /** Se puede cerrar: trae las opciones de día y los pendientes. */
    data class Puede(
        val opciones: List<OpcionDiaCierre>,
        val pendientes: List<String>,
    ) : EstadoCierre()
}
