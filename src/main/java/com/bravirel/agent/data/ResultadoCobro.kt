package com.bravirel.agent.data

// Resultado de entregar un cobro: quedó asentado en el servidor, quedó guardado en la cola del
// teléfono, fue rechazado o no cabe.
sealed class ResultadoCobro {
    /**
     * Both fields may be null even when the cobro was settled.
     */
    data class Asentado(val paymentId: String?, val reciboJson: String?) : ResultadoCobro()
    /**
     * Carries the CobroEnCola that stayed in the phone's queue.
     */
    data class Guardado(val cobro: CobroEnCola) : ResultadoCobro()
    data class Rechazado(val motivo: String) : ResultadoCobro()
    data class NoCabe(val motivo: String) : ResultadoCobro()
}
