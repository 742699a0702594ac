package com.bravirel.agent.data

import java.net.SocketException

/**
 * Fallo de red: el teléfono no alcanzó al servidor. Hereda de SocketException, así
 * que lo atrapa cualquier punto que ya maneje excepciones de red.
 */
class SinConexionException(
    mensaje: String = "Sin conexión con Zion. Revisa tu internet e inténtalo de nuevo.",
    causa: Throwable? = null
) : SocketException(mensaje) {
    /**
     * The superclass is built with the message only, so the cause is attached afterwards.
     */
    init { if (causa != null) initCause(causa) }
}
