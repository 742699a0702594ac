package com.bravirel.agent.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object PostulacionLogica {

    const val MENSAJE_NO_PUEDE =
        "Con este documento no se puede postular ahora. Si crees que es un error, habla con el socio que te invitó."

    private val TECNICO = listOf(
        "violates", "duplicate key", "permission denied", "function ",
        "does not exist", "invalid input", "null value", "syntax error",
        "relation ", "column ", "jwt", "could not"
    )

    sealed interface Decision {
        data object Seguir : Decision
        data class Detener(val mensaje: String) : Decision
    }

    fun decidir(revision: RevisionPostulacion?): Decision {
        // A missing or unconsulted review never blocks. Only an explicit puede == false stops.
        if (revision == null || !revision.consultado) return Decision.Seguir
        if (revision.puede == false) {
            val msg = revision.mensaje?.trim()
            // A blank server message falls back to MENSAJE_NO_PUEDE.
            return Decision.Detener(if (msg.isNullOrEmpty()) MENSAJE_NO_PUEDE else msg)
        }
        return Decision.Seguir
    }

    /**
     * Lee la respuesta JSON de la revisión. El body puede llegar como objeto o
     * como array de un elemento; ambos se aceptan.
     */
    fun leerRevision(json: String?): RevisionPostulacion? {
        return try {
            val el = JsonParser.parseString(json ?: "")
            val obj = when {
                // Only the first element of an array is read. An empty array fails the object
                // check below.
                el.isJsonArray && el.asJsonArray.size() > 0 -> el.asJsonArray[0]
                else -> el
            }
            if (!obj.isJsonObject) return null
            val o = obj.asJsonObject
            RevisionPostulacion(
                consultado = leerRevisionBool(o, "consultado") ?: false,
                puede = leerRevisionBool(o, "puede"),
                mensaje = o.get("mensaje")?.takeIf { it.isJsonPrimitive }?.asString
            )
        } catch (_: Exception) {
            // Any parse failure gives null, which decidir also treats as Seguir.
            null
        }
    }

    private fun leerRevisionBool(o: JsonObject, clave: String): Boolean? =
        o.get(clave)?.takeIf { it.isJsonPrimitive }?.asBoolean

    /**
     * Devuelve el mensaje del servidor si es legible; si está vacío, trae un
     * código PGRST o parece técnico, devuelve el mensaje traducido.
     */
    fun mensajeDeError(json: String, traducido: String): String {
        return try {
            val obj = JsonParser.parseString(json).asJsonObject
            // code wins over error_code when both are present.
            val code = (obj.get("code") ?: obj.get("error_code"))
                ?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val msg = obj.get("message")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            when {
                msg.isEmpty() -> traducido
                // PGRST codes always use traducido, even when the message is readable.
                code.startsWith("PGRST") -> traducido
                pareceTecnico(msg) -> traducido
                else -> msg
            }
        } catch (_: Exception) {
            traducido
        }
    }

    /** Detecta jerga técnica que no debe verse tal cual en la app. */
    fun pareceTecnico(msg: String): Boolean {
        // The match is a case-insensitive substring check, so "JWT expired" counts as technical.
        return TECNICO.any { msg.contains(it, ignoreCase = true) }
    }
}
