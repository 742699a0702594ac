package com.bravirel.agent.data

/**
 * Lógica pura de la pantalla "Mis Códigos". Solo presentación.
 */
object CodigosLogica {

    /** El código propio, o null si no hay uno. */
    fun mio(c: MisCodigos?): String? = c?.mio?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Línea de credencial: "Código X", y para un asesor (rol "agent") con
     * supervisor, "Código X · Supervisor Y".
     */
    fun lineaCredencial(c: MisCodigos?): String? {
        // Without an own code there is no line, even if a supervisor is present.
        val mio = mio(c) ?: return null
        val supervisor = c?.supervisor?.codigo?.trim()?.takeIf { it.isNotEmpty() }
        // The supervisor is added only for rol "agent", for example "Código A1 · Supervisor B2".
        return "Código $mio" +
            if (supervisor != null && c?.rol == "agent") " · Supervisor $supervisor" else ""
    }

    /**
     * Código de este asesor dentro de la lista del equipo. null si no está en
     * la lista o no tiene código.
     */
    fun deAsesor(lista: List<CodigoDelEquipo>?, agentId: String?): String? =
        lista?.firstOrNull { it.agentId == agentId }?.codigo?.trim()?.takeIf { it.isNotEmpty() }
}
