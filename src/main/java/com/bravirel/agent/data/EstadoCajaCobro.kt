/*
 * Status record that Gson parses; SerializedName maps the snake_case cierre keys, and absent
 * fields stay null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class EstadoCajaCobro(
    val estado: String? = null,
    @SerializedName("cierre_id") val cierreId: String? = null,
    @SerializedName("cierre_at") val cierreAt: String? = null
)
