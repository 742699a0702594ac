package com.bravirel.agent.ui.cartera

import com.bravirel.agent.data.CarteraCliente

/**
 * Tipo de contenido del ítem en la posición indicada.
 *
 * [items] Los clientes del agente.
 * [contentType] Obtiene el tipo de contenido del cliente.
 */
class ItemContentTypeAt(
    private val contentType: (CarteraCliente) -> Any?,
    private val items: List<CarteraCliente>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
