package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/** Una cifra de dinero: cantidad y total en USD. */
data class CifraDinero(
    val cantidad: Int? = null,
    @SerializedName("total_usd") val totalUsd: Double? = null,
)
