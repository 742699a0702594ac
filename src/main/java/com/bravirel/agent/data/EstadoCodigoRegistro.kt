package com.bravirel.agent.data

/**
 * Estado del código de registro. `Listo` trae el código legible y el contenido
 * para pintar el QR.
 */
sealed class EstadoCodigoRegistro {
    /**
     * NoDisponible carries no data, unlike Error, which holds a mensaje.
     */
    object NoDisponible : EstadoCodigoRegistro()
    data class Listo(val codigo: String, val contenidoQr: String, val titulo: String) : EstadoCodigoRegistro()
    data class Error(val mensaje: String) : EstadoCodigoRegistro()
}
