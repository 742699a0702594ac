package com.bravirel.agent.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Difusión en la app de la sesión vencida: cada aviso publica la marca de tiempo
 * en [eventos] para que quien la observe reaccione.
 */
object SesionVencida {
    private val _eventos = MutableStateFlow(0L)
    val eventos: StateFlow<Long> = _eventos

    fun avisar() {
        // Each notice publishes the current time because StateFlow ignores a value equal to the
        // last one; two notices in the same millisecond merge into one.
        _eventos.value = System.currentTimeMillis()
    }

    /** Códigos HTTP que se tratan como rechazo definitivo de la sesión (400, 401, 403). */
    fun esDefinitivo(codigoHttp: Int): Boolean =
        codigoHttp == 400 || codigoHttp == 401 || codigoHttp == 403
}
