package com.bravirel.agent.data

/** País de postulación, identificado por su código. */
data class PaisPostulacion(
    val codigo: String,
    val nombre: String,
    val documento: String? = null,
    /** Indicativo telefónico ("+58"), si el servidor lo manda. */
    val indicativo: String = ""
) {
    /**
     * Derived from codigo on every read. It is not a constructor property, so equals and copy
     * ignore it.
     */
    val bandera: String get() = PaisesPostulacion.bandera(codigo)
}
