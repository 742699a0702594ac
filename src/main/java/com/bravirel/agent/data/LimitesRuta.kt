package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Límites de la planificación de la ruta, deserializados con Gson.
data class LimitesRuta(
    @SerializedName("max_clientes") val maxClientes: Int? = null,
    // Días hacia delante que se permite elegir.
    @SerializedName("max_dias_adelante") val maxDiasAdelante: Int? = null,
    // Mínimo de caracteres del motivo.
    @SerializedName("motivo_min") val motivoMin: Int? = null,
)
