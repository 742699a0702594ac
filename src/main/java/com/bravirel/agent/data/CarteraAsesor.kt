/*
 * Bundles an optional agent, a summary, a truncation flag and clients; all defaulted, so a
 * no-argument instance works.
 */
package com.bravirel.agent.data

data class CarteraAsesor(
    val agente: AgenteDeCartera? = null,
    val resumen: ResumenCartera = ResumenCartera(),
    val truncado: Boolean = false,
    val clientes: List<CarteraCliente> = emptyList(),
)
