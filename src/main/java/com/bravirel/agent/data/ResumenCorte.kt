package com.bravirel.agent.data

/**
 * Resumen de corte:
 *   - cobros               → montos de "cobros_de_su_cartera"
 *   - recibido_por_el      → montos recibidos por el agente
 *   - desde_local/hasta_local → etiquetas de los bloques
 *   - semana               → resumen anidado con la misma forma
 */
data class ResumenCorte(
    @com.google.gson.annotations.SerializedName("cobros_de_su_cartera") val cobros: MontosCorte? = null,
    @com.google.gson.annotations.SerializedName("recibido_por_el") val recibidoPorEl: MontosCorte? = null,
    @com.google.gson.annotations.SerializedName("desde_local") val desdeLocal: String? = null,
    @com.google.gson.annotations.SerializedName("hasta_local") val hastaLocal: String? = null,
    val semana: ResumenCorte? = null,
)
