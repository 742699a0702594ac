package com.bravirel.agent.data

/**
 * Veredicto del módulo sobre una cédula: ¿este asesor puede capturar este titular?
 *
 * `consultado` marca si la consulta corrió. `puede` null = quedó desconocido.
 */
data class RevisionPostulacion(
    val consultado: Boolean = false,
    val puede: Boolean? = null,
    val mensaje: String? = null,
) {
    companion object {
        /** Lee la respuesta del servidor (objeto o arreglo de uno); si no se deja leer, lanza. */
        fun desdeServidor(json: String): RevisionPostulacion =
            PostulacionLogica.leerRevision(json) ?: throw IllegalArgumentException("Respuesta ilegible")

        /** La revisión no se pudo hacer: queda sin consultar, con el motivo. */
        fun enError(mensaje: String) = RevisionPostulacion(consultado = false, mensaje = mensaje)
    }
}
