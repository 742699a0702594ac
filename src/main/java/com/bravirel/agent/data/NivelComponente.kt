/*
 * One level component; every field may be null except peso, which defaults to 0.0.
 */
package com.bravirel.agent.data

data class NivelComponente(
    val clave:   String? = null,
    val nombre:  String? = null,
    val valor:   Double? = null,   // "valor" puede ser double
    val peso:    Double  = 0.0,
    val texto:   String? = null
)
