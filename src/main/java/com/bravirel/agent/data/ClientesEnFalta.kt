/*
 * Wraps overdue clients with a total count and a truncation flag.
 */
package com.bravirel.agent.data

data class ClientesEnFalta(
    val total: Int = 0,
    val truncado: Boolean = false,
    val clientes: List<ClienteEnFalta> = emptyList()
)
