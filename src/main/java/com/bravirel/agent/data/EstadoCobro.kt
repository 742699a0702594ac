package com.bravirel.agent.data

// Valores de estado de un cobro.
object EstadoCobro {
    /**
     * Plain strings rather than an enum, so any other text still compiles.
     */
    const val PENDIENTE = "pendiente"
    const val ENVIANDO = "enviando"
    const val ENVIADO = "enviado"
    const val RECHAZADO = "rechazado"
}
