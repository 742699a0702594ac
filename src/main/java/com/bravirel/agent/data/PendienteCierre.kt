package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Días que un supervisor tiene pendientes de cerrar.
 */
data class PendienteCierre(
    @SerializedName("supervisor_id") val supervisorId: String? = null,
    val supervisor: String? = null,
    @SerializedName("dias_pendientes") val diasPendientes: List<String>? = null
)
