/*
 * Gson-mapped fecha, USD total and CobroDelDia list; the list defaults to empty, not null.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class CobrosDelDia(
    val fecha: String? = null,
    @SerializedName("total_usd") val totalUsd: Double = 0.0,
    val cobros: List<CobroDelDia> = emptyList(),
)
