package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Resumen contable del asesor devuelto por el módulo: montos y conteos agregados por
 * concepto (caja, recargas, desembolsos, cobros, entregas, devoluciones, cartera viva).
 *
 * Todo nullable: `Gson` no pasa por el constructor Kotlin y puede dejar nulos campos
 * declarados no-null.
 */
data class ResumenDineroAsesor(
    @SerializedName("agent_id") val agentId: String? = null,
    val nombre: String? = null,
    /** Inicio del período. */
    val desde: String? = null,
    /** Fin del período. */
    val hasta: String? = null,
    @SerializedName("zona_horaria") val zonaHoraria: String? = null,
    val hoy: String? = null,
    val caja: CajaDelAsesor? = null,
    val recargas: CifraDinero? = null,
    val desembolsos: DesembolsosDelAsesor? = null,
    val cobros: CobrosDelAsesor? = null,
    val entregas: CifraDinero? = null,
    val devoluciones: CifraDinero? = null,
    @SerializedName("cartera_viva") val carteraViva: CarteraViva? = null,
    /** El listado de los desembolsos. */
    @SerializedName("desembolsos_detalle") val desembolsosDetalle: List<DesembolsoDelAsesor>? = null,
    /** true si la lista de desembolsos_detalle pudo quedarse corta. */
    val truncado: Boolean? = null,
)
