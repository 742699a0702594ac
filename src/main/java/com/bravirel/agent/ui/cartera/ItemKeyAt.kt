package com.bravirel.agent.ui.cartera

import com.bravirel.agent.data.CarteraCliente

/**
 * Llave del ítem en la posición indicada.
 *
 * [items] Los clientes del agente.
 * [key] Obtiene la llave del cliente.
 */
class ItemKeyAt(
    private val key: (CarteraCliente) -> Any?,
    private val items: List<CarteraCliente>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i is outside items, so indices must come from this
     * same list.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
