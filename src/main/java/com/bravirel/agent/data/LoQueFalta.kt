package com.bravirel.agent.data

/** "Lo que falta": lo que cada asesor del equipo tiene pendiente, y sus textos. */
object LoQueFalta {

    /** El instante ISO (con offset o Z) en ms, o null si no vino o no se deja leer. */
    fun aMs(iso: String?): Long? = ActivosLogica.instante(iso)

    /** Solo los dígitos (y el + inicial); null si no queda ningún dígito. */
    fun telefonoLimpio(telefono: String?): String? {
        val t = telefono?.trim() ?: return null
        val digitos = t.filter { it.isDigit() }
        if (digitos.isEmpty()) return null
        return if (t.startsWith("+")) "+$digitos" else digitos
    }

    /** "ahora mismo" · "hace 12 min" · "hace 3 h" · "hace 2 días"; "" si no hay fecha. */
    fun textoHace(iso: String?, ahoraMs: Long): String {
        val ms = aMs(iso) ?: return ""
        val min = (ahoraMs - ms) / 60_000
        return when {
            min < 1 -> "ahora mismo"
            min < 60 -> "hace $min min"
            min < 24 * 60 -> "hace ${min / 60} h"
            min < 48 * 60 -> "hace 1 día"
            else -> "hace ${min / (24 * 60)} días"
        }
    }
}
