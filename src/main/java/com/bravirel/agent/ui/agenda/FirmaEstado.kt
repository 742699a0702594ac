/*
 * Holds a signature being drawn: finished strokes in trazos, the stroke under way in actual, and
 * the canvas size in tamano, all as Compose state.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

class FirmaEstado {
    val trazos = mutableStateListOf<List<Offset>>()
    var actual by mutableStateOf<List<Offset>>(emptyList())
    var tamano by mutableStateOf(IntSize.Zero)

    val puntos: Int get() = trazos.sumOf { it.size } + actual.size

    // Solo cuentan los trazos terminados; hacen falta al menos 10 puntos.
    val valida: Boolean get() = trazos.isNotEmpty() && trazos.sumOf { it.size } >= 10

    fun borrar() {
        trazos.clear()
        actual = emptyList()
    }

    /**
     * Points are truncated, so (12.7, 3.2) becomes [12, 3]; actual is left out.
     */
    fun comoMapa(): Map<String, Any> = mapOf(
        "w" to tamano.width,
        "h" to tamano.height,
        "trazos" to trazos.map { trazo -> trazo.map { listOf(it.x.toInt(), it.y.toInt()) } }
    )
}
