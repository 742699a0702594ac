package com.bravirel.agent.data

/**
 * Monedas permitidas para anotar un cobro. SIEMPRE incluye USD y agrega
 * la moneda LOCAL cuando se conoce y no es USD.
 * Sin moneda conocida, solo USD.
 */
object MonedasDeCobro {

    fun opciones(monedaLocal: String?): List<String> {
        // Trimming and uppercasing means input like " usd " counts as USD and is never listed
        // twice.
        val local = monedaLocal?.trim()?.uppercase().orEmpty()
        return if (local.isEmpty() || local == "USD") {
            listOf("USD")
        } else {
            listOf("USD", local)
        }
    }
}
