package com.bravirel.agent.data

// Cliente del recibo. Todo nullable: el JSON puede llegar sin algunas llaves.
data class ReciboCliente(
    val id: String? = null,
    val nombre: String? = null,
    val cedula: String? = null,
    val telefono: String? = null,
)
