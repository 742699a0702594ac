package com.bravirel.agent.data

/** Una tarjeta del equipo. Si `tarjeta` es nula, ese cobrador no tiene faltas. */
data class TarjetaEquipo(
    val cobrador: CobradorDelEquipo,
    val tarjeta: TarjetaAsesor?
) {
    val gravedad: Gravedad? get() = tarjeta?.gravedad
    val filas: List<FilaFalta> get() = tarjeta?.filas ?: emptyList()
    /**
     * The cobrador's cleaned number wins; the card's number is used only as fallback.
     */
    val telefono: String? get() = LoQueFalta.telefonoLimpio(cobrador.telefono) ?: tarjeta?.telefono
    /**
     * Blank names count as missing.
     */
    val nombre: String get() = cobrador.nombre?.takeIf { it.isNotBlank() } ?: "Sin nombre"
}
