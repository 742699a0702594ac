package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Marca pendiente de justificar */
data class MarcaPorJustificar(
    val id: String? = null,
    val estado: String? = null,
    @SerializedName("abierto_at") val abiertoAt: String? = null,
    @SerializedName("cerrado_at") val cerradoAt: String? = null
)
