package com.bravirel.agent.data

/**
 * Outcome of sending a cierre; being sealed, a `when` over it must handle every case.
 */
sealed class ResultadoEnvioCierre {
    /** Hace falta actualizar la aplicación. */
    object FaltaActualizacion : ResultadoEnvioCierre()
    /** La sesión se venció. */
    object SesionVencida : ResultadoEnvioCierre()
    /** Una foto fue rechazada: mensaje concreto + QUÉ foto rehacer. */
    data class FotoRechazada(val foto: FotoCierre?, val mensaje: String) : ResultadoEnvioCierre()
    /** El cierre fue rechazado, con su mensaje. */
    data class Rechazado(val mensaje: String) : ResultadoEnvioCierre()
    /**
     * Success, carrying the id of the new cierre.
     */
    data class Cerrado(val cierreId: String) : ResultadoEnvioCierre()
    /** El cierre ya estaba hecho. */
    data class YaCerrado(val mensaje: String) : ResultadoEnvioCierre()
    /** Sin red. */
    object SinConexion : ResultadoEnvioCierre()
    /**
     * Failure not covered by the cases above, with its message.
     */
    data class Falla(val mensaje: String) : ResultadoEnvioCierre()
}
