/*
 * Value type where only texto is required; categoria and diasReposo may be null.
 */
package com.bravirel.agent.data

data class SolicitudGracia(val categoria: String?, val diasReposo: Int?, val texto: String)
