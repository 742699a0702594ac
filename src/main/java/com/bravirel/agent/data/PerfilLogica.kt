/*
 * Builds profile display lines from nullable fields, trimming each input and treating blank values
 * as absent.
 */
package com.bravirel.agent.data

object PerfilLogica {

    /**
     * Example: (" Norte ", "") gives "Norte", and both blank gives "".
     */
    fun lugar(franquicia: String?, ciudad: String?): String =
        listOfNotNull(
            franquicia?.trim()?.takeIf { it.isNotEmpty() },
            ciudad?.trim()?.takeIf { it.isNotEmpty() }
        ).joinToString(" · ")

    fun nivel(rol: String?, nivel: String?): String? {
        // Supervisors and admins get no level line.
        if (rol == "supervisor" || rol == "admin") return null
        val n = nivel?.trim().orEmpty()
        if (n.isEmpty()) return null
        // Example: " oro " becomes "Nivel Oro".
        return "Nivel " + n.replaceFirstChar { it.uppercase() }
    }

    fun zona(zona: String?): String? =
        zona?.trim()?.takeIf { it.isNotEmpty() }?.let { "Zona: $it" }
}
