package com.bravirel.agent.data

/**
 * Interpretación tipada de la respuesta a una llamada remota.
 */
sealed class Veredicto {
    /** la operación surtió efecto; [cuerpo] es la respuesta como texto. */
    data class Ok(val cuerpo: String) : Veredicto()
    /** la operación fue rechazada, con código opcional. */
    data class Rechazo(val codigo: String?, val motivo: String) : Veredicto()
    /** error transitorio; se puede reintentar. */
    data class Reintentar(val motivo: String) : Veredicto()
    /** la sesión expiró o el token no es válido. */
    object SesionVencida : Veredicto()
    /** la función pedida no existe. */
    object FuncionNoExiste : Veredicto()
    /** sin conectividad; [detalle] puede faltar. */
    data class SinRed(val detalle: String?) : Veredicto()
    /** hay que esperar antes de volver a intentar. */
    data class Esperar(val motivo: String) : Veredicto()
}
