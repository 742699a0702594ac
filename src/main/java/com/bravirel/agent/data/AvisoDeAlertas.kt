package com.bravirel.agent.data

/**
 * Política del "aviso a la medida": la app valida las respuestas de
 * temas y decide el timing por su cuenta.
 */
object AvisoDeAlertas {

    // Timings (ms): espera del probe y mínimo entre recuperaciones.
    // El servidor manda respaldo_segundos/refrescar_segundos y la app los
    // acota a sus propios límites.
    const val ESPERA_DEL_PROBE_MS = 10_000L
    const val MINIMO_ENTRE_RECUPERACIONES_MS = 60_000L

    /** Espera cuando el aviso no está verificado. */
    const val ESPERA_SIN_AVISO_MS = 45_000L

    /** Respaldo por defecto, en segundos. */
    const val RESPALDO_POR_DEFECTO_S = 300

    /** La app decide el timing, leyendo lo que mandó el servidor. */
    fun esperaMs(avisoVerificado: Boolean, respaldoSegundos: Int?): Long =
        if (!avisoVerificado) {
            ESPERA_SIN_AVISO_MS
        } else {
            (respaldoSegundos ?: RESPALDO_POR_DEFECTO_S).coerceIn(60, 600) * 1000L
        }

    /**
     * Temas válidos del probe: recortados, sin vacíos ni repetidos.
     * Respuesta nula, no ok o sin `temas` → vacío.
     */
    fun temasValidos(r: AvisoTemas?): List<String> {
        if (r == null || !r.ok) return emptyList()
        // Duplicates are removed after trimming, so " a" and "a" count once. The first appearance
        // keeps its place in the order.
        return r.temas.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** ¿Vale la pena re-registrar el aviso? (probe-on-change) */
    fun cambiaron(actuales: List<String>, nuevos: List<String>): Boolean =
        actuales.toSet() != nuevos.toSet()

    /**
     * Cada cuánto re-preguntar temas al servidor. El servidor manda el
     * intervalo (refrescar_segundos); la app solo acota a [5 min, 24 h].
     */
    fun refrescarMs(refrescarSegundos: Int?): Long =
        (refrescarSegundos ?: 3600).coerceIn(300, 86_400) * 1000L

    /**
     * ¿Recuperación de sesión? Solo si había caído y pasó el mínimo
     * desde la última recuperación.
     */
    fun debeRecuperar(habiaCaido: Boolean, ahora: Long, ultima: Long): Boolean =
        habiaCaido && ahora - ultima >= MINIMO_ENTRE_RECUPERACIONES_MS

    /**
     * Candado de un-vuelo-más-uno: como mucho UN sync corriendo y UNO
     * esperando. Los avisos que lleguen mientras tanto se fusionan en
     * ese pendiente. Una sola cerradura decide — imposible doble-correr.
     */
    class UnVuelo {
        private var corriendo = false
        private var pendiente = false

        /** Quien gane la cerradura es el único que sincroniza. */
        fun intentar(): Boolean = synchronized(this) {
            if (!corriendo) {
                corriendo = true
                true
            } else {
                // Another call that arrives while one is already pending only sets the flag again.
                // Any number of overlapping calls therefore collapse into one extra round.
                pendiente = true
                false
            }
        }

        /** Termina y, si hubo pendientes fusionados, reclama la siguiente ronda. */
        fun terminar(): Boolean = synchronized(this) {
            // Keeping corriendo true while clearing pendiente hands the next round to the same
            // owner, so no other caller can win intentar() in between. The owner must keep syncing
            // and calling terminar() until it returns false.
            if (pendiente) {
                pendiente = false
                true // otro vuelo: el dueño sigue sincronizando
            } else {
                corriendo = false
                false
            }
        }
    }
}
