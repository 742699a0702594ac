package com.bravirel.agent.data

/**
 * Punto único para leer y mostrar los montos que el técnico escribe.
 * La lectura se delega en CajaSupervisorLogica.leerMonto.
 */
object MontoEscrito {
    const val AYUDA = "No entiendo ese monto. Escríbelo sin puntos de miles: 50000 o, con centavos, 125,50."

    /** Lectura de un monto escrito a mano; null si no se entiende. */
    fun leer(texto: String?): Double? = texto?.let { CajaSupervisorLogica.leerMonto(it) }

    /**
     * Mensaje de error por campo, o null si no hay nada que
     * quejarse. Campo vacío → no es error.
     */
    fun errorDe(texto: String?): String? {
        if (texto.isNullOrBlank()) return null
        // Only text that was written but cannot be read produces AYUDA, so an untouched field
        // shows no complaint.
        return if (leer(texto) == null) AYUDA else null
    }

    /**
     * Forma de un monto dentro de un CAMPO EDITABLE: "50,00".
     * Dos decimales con coma, sin separador de miles.
     */
    fun paraCampo(v: Double): String = String.format(java.util.Locale.US, "%.2f", v).replace('.', ',')

    /**
     * Línea del camino de cobro: lee el monto escrito y nombra la
     * moneda elegida.
     */
    fun lineaACobrar(texto: String?, moneda: String?): String {
        val monto = leer(texto)
        // Zero and negative amounts count as not written, so the prompt shows again instead of
        // announcing a zero charge.
        return if (monto == null || monto <= 0.0) {
            "Escribe arriba el monto que vas a cobrar."
        } else {
            "Vas a cobrar ${Montos.conMoneda(monto, moneda)}"
        }
    }
}
