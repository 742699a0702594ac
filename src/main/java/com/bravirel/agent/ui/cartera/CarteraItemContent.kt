package com.bravirel.agent.ui.cartera

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bravirel.agent.data.CarteraCliente

/**
 * Fila de la cartera para el ítem en la posición indicada; al tocarla se
 * abre ese cliente.
 *
 * [abierto] El cliente abierto.
 * [items] Los clientes del agente.
 */
class CarteraItemContent(
    private val items: List<CarteraCliente>,
    private val abierto: MutableState<CarteraCliente?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val cliente = items[i]
        // Keyed on cliente, so the tap lambda is rebuilt only when the row at i shows a different
        // client, not on every recomposition.
        val onTap = remember(cliente) { { abierto.value = cliente } }
        FilaDeCartera(cliente, onTap)
    }
}
