/*
 * Holds one collector's profile as parsed by Gson; every field is nullable and stays null when its
 * key is absent.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * The agent_id and ultima_senal JSON keys map to camelCase properties; the other keys must match
 * the property names exactly.
 */
data class DatosCobrador(
    @SerializedName("agent_id")    val agentId: String? = null,
    val nombre: String? = null,
    val zona: String? = null,
    val nivel: String? = null,
    val activo: Boolean? = null,
    @SerializedName("ultima_senal") val ultimaSenal: String? = null
)
