package com.bravirel.agent.data

/**
 * El mostrador de caja mientras cobras — conteo ciego:
 * antes de cortar tu corte no ves el total ni el saldo de caja. Solo
 * cada cobro, con su monto y su recibo. Después del corte vuelve todo.
 */
object CajaACiegas {

    /** Reemplazo del monto mientras el período no está cortado. */
    const val POR_CORTAR = "Por cortar"

    /** Por qué el total del historial no aparece. */
    const val TOTALES_DESPUES_DEL_CORTE =
        "Los totales del período se ven después de tu corte. Aquí tienes cada cobro con su monto y su recibo."

    /**
     * ¿Se puede mostrar el saldo? Solo si el corte confirma que no hay
     * movimientos; sin corte o sin ese dato, no.
     */
    fun mostrarSaldo(corte: MiCorte?): Boolean = corte?.hayMovimiento == false

    /** Stat "Efectivo": el monto si ya cortó, si no "Por cortar". */
    fun efectivoDelHistorial(corte: MiCorte?, monto: String): String =
        if (mostrarSaldo(corte)) monto else POR_CORTAR

    /** Stat "Total": solo se muestra si ya cortó. */
    fun totalesDelHistorial(corte: MiCorte?): Boolean = mostrarSaldo(corte)

    /**
     * Encabezado del día en el historial: cantidad de cobros y, si toca,
     * el total.
     */
    fun cabeceraDelDia(cantidad: Int, totalTexto: String, conTotales: Boolean): String {
        // The count is shown whether or not the period was cut. Only the total depends on
        // conTotales.
        val plural = HistorialLogica.plural(cantidad, "cobro", "cobros")
        // When conTotales is false, nothing follows the count, not even the " · " separator.
        return "$plural${if (conTotales) " · $totalTexto" else ""}"
    }

    /**
     * Texto del saldo oculto: pide el corte si hay movimientos; si no se
     * sabe (corte o dato nulo), un texto reservado.
     */
    fun textoSaldoOculto(corte: MiCorte?): String =
        if (corte?.hayMovimiento == true) {
            "Tienes movimientos de caja desde tu último corte. Cuenta tu efectivo y envía tu corte: verás la diferencia al enviarlo."
        } else {
            "No se pudo revisar tu corte ahora. Tu saldo se ve cuando no tengas movimientos por cortar."
        }

    /** ¿El saldo llegó a la fracción dada del tope? */
    fun cercaDelTope(saldo: Double, tope: Double, fraccion: Double): Boolean =
        tope > 0.0 && saldo >= tope * fraccion

    /** Aviso cuando el saldo se acerca al tope. */
    const val AVISO_TOPE =
        "Estás cerca de tu tope de efectivo. Haz tu corte y entrega cuanto antes."
}
