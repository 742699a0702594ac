package com.bravirel.agent.data

/**
 * Servidor que recibe las operaciones de cobro. Es una interfaz para poder
 * sustituirla por un falso en las pruebas.
 */
interface ServidorCobros {
    /**
     * Manda la operación [fn] con su [payload] al backend y devuelve la [RespuestaRpc].
     * [topeSeg] es el tiempo máximo de espera opcional.
     */
    suspend fun llamar(fn: String, payload: Any?, topeSeg: Long? = null): RespuestaRpc
}
