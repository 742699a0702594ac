package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bravirel.agent.data.FilaFalta
import com.bravirel.agent.data.TarjetaEquipo

/**
 * Contenido de un ítem de la cuadrícula del equipo: compone la tarjeta de la posición dada.
 */
class EquipoItemContent(
    private val items: List<TarjetaEquipo>,
    private val ahoraMs: Long,
    private val llamar: (String) -> Unit,
    private val atender: (FilaFalta) -> Unit,
    private val abrirActividad: (TarjetaEquipo) -> Unit
) {
    /**
     * Reads items[i] directly, so the grid's item count must not exceed items.size. Every card
     * receives the same ahoraMs, so all share one reference time.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { i: Int ->
        val item = items[i]
        // La acción de abrir se recuerda por tarjeta y se rehace solo si la tarjeta cambia.
        val abrirDelET: () -> Unit = remember(item) {
            { abrirActividad(item) }
        }
        TarjetaDelEquipo(item, ahoraMs, abrirDelET, llamar, atender)
    }
}
