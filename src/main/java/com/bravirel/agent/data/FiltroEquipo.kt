package com.bravirel.agent.data

/** Los filtros del equipo, con el rótulo de su chip. */
enum class FiltroEquipo(val rotulo: String) {
    TODOS("Todos"),
    URGENTES("Urgentes"),
    FALTA_ALGO("Falta algo"),
    AL_DIA("Al día"),
}
