package com.bravirel.agent.data

/** Los filtros de la cartera, con el rótulo de su chip. */
enum class FiltroCartera(val rotulo: String) {
    TODOS("Todos"),
    EN_MORA("En mora"),
    AL_DIA("Al día"),
    SIN_CREDITO("Sin crédito"),
}
