/*
 * Gson model for an agent's route payload; snake_case keys map through @SerializedName, and every
 * field is nullable with a null default, so an absent key reads as null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class RutaDeAsesor(
    @SerializedName("agent_id") val agentId: String? = null,
    val fecha: String? = null,
    val hoy: String? = null,
    @SerializedName("puede_asignar") val puedeAsignar: Boolean? = null,
    val limites: LimitesRuta? = null,
    val ruta: RutaDelDia? = null,
    val asignaciones: List<AsignacionRuta>? = null,
    val cartera: List<ClienteParaRuta>? = null,
)
