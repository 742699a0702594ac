package com.bravirel.agent.data

/** Una cosa que le falta a un asesor: qué es, desde cuándo y, si aplica, el cliente o la
 *  alerta del equipo que la atiende. */
data class FilaFalta(
    val tipo: TipoFalta,
    val titulo: String,
    val detalle: String?,
    val gravedad: Gravedad,
    val desde: String?,
    val clienteNombre: String? = null,
    val clienteTelefono: String? = null,
    val alertaDeEquipoId: String? = null,
)
