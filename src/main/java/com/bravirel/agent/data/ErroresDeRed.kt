package com.bravirel.agent.data

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Traduce los errores de RED a un español claro.
 *
 * Solo toca los fallos de RED (sin internet, servidor caído, se cortó a la mitad, certificado que
 * no valida). Lo demás sigue su camino normal.
 */
object ErroresDeRed {

    /** El texto que ve la persona cuando no hay conexión. */
    const val SIN_CONEXION = "Sin conexión con Zion. Revisa tu internet e inténtalo de nuevo."

    /** ¿El error es de RED (cualquier forma de "no hay conexión con el server")? */
    fun esDeRed(e: Throwable): Boolean =
        e is UnknownHostException ||
            e is SocketException ||
            e is InterruptedIOException ||
            e is SSLException

    /**
     * Devuelve el error listo para mostrarle a la persona: si es de RED, envuelto en una
     * [SinConexionException]. Si no es de red, o ya estaba envuelto, lo deja pasar sin tocar.
     */
    fun traducir(e: Throwable): Throwable =
        if (e is SinConexionException || !esDeRed(e)) e else SinConexionException(causa = e)
}
