/*
 * Groups closings with pending entries, and either list may be null.
 */
package com.bravirel.agent.data

data class CierresSupervisor(
    val cierres: List<CierreSupervisor>? = null,
    val pendientes: List<PendienteCierre>? = null,
)
