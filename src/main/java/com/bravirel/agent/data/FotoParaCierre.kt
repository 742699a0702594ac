package com.bravirel.agent.data

import java.time.Instant

/**
 * Una foto del cierre de caja ya tomada: sus bytes, cuándo y dónde se tomó, el archivo en el
 * teléfono y, cuando ya se subió, su [ruta] en el almacenamiento.
 */
data class FotoParaCierre(
    val bytes: ByteArray,
    val tomadaAt: Instant,
    val lat: Double?,
    val lng: Double?,
    val dataUrl: String? = null,
    val archivo: String? = null,
    val ruta: String? = null,
)
