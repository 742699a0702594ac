/*
 * Bundles an RPC outcome: optional status, body defaulting to empty, failure, session flag.
 */
package com.bravirel.agent.data

data class RespuestaRpc(
    val status: Int? = null,
    val cuerpo: String = "",
    val fallo: Throwable? = null,
    val sinSesion: Boolean = false,
)
