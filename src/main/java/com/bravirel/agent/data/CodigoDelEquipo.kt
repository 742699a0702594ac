package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * El código de un agente y el de su supervisor, tal como llegan del servidor.
 *
 * Los nombres JSON van explícitos con @SerializedName para que no dependan
 * del nombre de la propiedad.
 */
data class CodigoDelEquipo(
    @SerializedName("agent_id") val agentId: String = "",
    val codigo: String? = null,
    @SerializedName("supervisor_codigo") val supervisorCodigo: String? = null,
)
