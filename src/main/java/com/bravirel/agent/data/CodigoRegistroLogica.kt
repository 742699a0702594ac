package com.bravirel.agent.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Lógica pura de "mi código de registro": el QR que el cliente escanea para
 * registrarse y quedar en tu Master Hub, y la lectura de la respuesta del RPC
 * que entrega ese código.
 *
 * El contenido del QR es "ZIONREG:" + el código.
 */
object CodigoRegistroLogica {

    const val PREFIJO_QR = "ZIONREG:"

    /** 6 caracteres A-Z / 0-9. */
    private val FORMATO = Regex("^[A-Z0-9]{6}$")

    /**
     * Arma el texto del QR a partir del código. Devuelve null si el código no es
     * válido: mejor no mostrar un QR medio roto que uno que el escáner no lee.
     */
    fun contenidoQr(codigo: String?): String? {
        // A null code gives null. Trimming and upper-casing come before the format check, so "
        // ab12cd " is accepted and becomes "ZIONREG:AB12CD".
        val limpio = codigo?.trim()?.uppercase() ?: return null
        if (!FORMATO.matches(limpio)) return null
        return PREFIJO_QR + limpio
    }

    /**
     * Título de la pantalla según el tipo de código. Una franquicia ve su código
     * como el de su Master Hub ("Código de tu Master Hub, <nombre>" si hay nombre);
     * cualquier otro tipo lo ve como "Tu código de asesor".
     */
    fun titulo(tipo: String?, nombre: String?): String {
        // The literal text "null", in any case, counts as no name, the same as blank. Either way
        // the title is shown without a name.
        val nombreLimpio = nombre?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        return when (tipo) {
            "franquicia" -> if (nombreLimpio != null) "Código de tu Master Hub, $nombreLimpio"
                            else "Código de tu Master Hub"
            else -> "Tu código de asesor"
        }
    }

    /**
     * Interpreta la respuesta del RPC del código de registro. Cada caso trae SU
     * mensaje: no tener código no es un "error" técnico, y la pantalla lo dice
     * en vez de asustar.
     */
    fun interpretar(r: RespuestaRpc): EstadoCodigoRegistro {
        // A missing session is checked before `fallo`, so it takes priority even when a failure is
        // also present.
        if (r.sinSesion) return EstadoCodigoRegistro.Error(SESION_VENCIDA)
        r.fallo?.let { e ->
            val msg = when {
                e is SinConexionException || ErroresDeRed.esDeRed(e) ->
                    "Sin conexión con Zion. Revisa tu internet e inténtalo de nuevo."
                else -> NO_SE_PUDO
            }
            return EstadoCodigoRegistro.Error(msg)
        }

        // A response with no failure and no status is treated as a generic error.
        val status = r.status ?: return EstadoCodigoRegistro.Error(NO_SE_PUDO)
        if (status == 401) return EstadoCodigoRegistro.Error(SESION_VENCIDA)

        // This also reads the body of a 2xx response. That body's "code" is the registration code,
        // which is six characters, so it never equals the eight-character "PGRST202".
        val (code, message) = leerError(r.cuerpo)

        // Función ausente en el servidor: todavía no disponible.
        if (status == 404 || code == "PGRST202") return EstadoCodigoRegistro.NoDisponible

        if (status !in 200..299) {
            // PGRST301 o un mensaje sobre el JWT también son de sesión.
            if (code == "PGRST301" || message?.contains("jwt", ignoreCase = true) == true) {
                return EstadoCodigoRegistro.Error(SESION_VENCIDA)
            }
            // Con los códigos 42501/22023 el RPC puede emitir mensajes propios,
            // pensados para el usuario. PostgREST también emite errores SQL
            // genéricos con esos mismos códigos, y esos textos no se muestran:
            // si el texto no parece uno de los nuestros, se cae al mensaje genérico.
            if (code in setOf("42501", "22023") && mensajePropio(message)) {
                // mensajePropio returns false for null, so `message` is non-null here.
                return EstadoCodigoRegistro.Error(message!!.trim())
            }
            // Un rechazo por permisos se lee como "todavía no tienes un código";
            // nunca se expone un error de servidor crudo.
            if (code == "42501" || status == 403) return EstadoCodigoRegistro.Error(SIN_CODIGO)
            return EstadoCodigoRegistro.Error(NO_SE_PUDO)
        }

        return try {
            // A body that is valid JSON but not an object means no code. Malformed JSON throws and
            // ends in NO_SE_PUDO.
            val obj = JsonParser.parseString(r.cuerpo).let {
                if (it.isJsonObject) it.asJsonObject else null
            } ?: return EstadoCodigoRegistro.Error(SIN_CODIGO)

            // A missing "code" or a JSON null "code" means the account has no code, not a
            // technical failure.
            val codigo = obj.texto("code")?.trim()?.uppercase()
                ?: return EstadoCodigoRegistro.Error(SIN_CODIGO)
            // A code that does not match the six-character format is treated as no code, so no
            // broken QR is shown.
            val qr = contenidoQr(codigo)
                ?: return EstadoCodigoRegistro.Error(SIN_CODIGO)
            val titulo = titulo(obj.texto("tipo"), obj.texto("nombre"))
            EstadoCodigoRegistro.Listo(codigo = codigo, contenidoQr = qr, titulo = titulo)
        } catch (_: Exception) {
            EstadoCodigoRegistro.Error(NO_SE_PUDO)
        }
    }

    /** Texto de un campo del JSON; null si falta o viene como JSON null. */
    private fun JsonObject.texto(clave: String): String? {
        val el = get(clave)?.takeIf { !it.isJsonNull } ?: return null
        // Un valor no esperado (p. ej. un objeto) lanza aquí y cae al `catch`
        // de interpretar(), que lo muestra como error común.
        return el.asString
    }

    /**
     * Extrae `code` y `message` del JSON de error de PostgREST. Cualquier forma
     * inesperada devuelve null, no un error que rompa al llamador: el mapeo de
     * estado de arriba decide el mensaje con lo que haya llegado.
     */
    private fun leerError(cuerpo: String?): Pair<String?, String?> = try {
        val obj = JsonParser.parseString(cuerpo).asJsonObject
        // A `code` or `message` that is not a primitive makes `asString` throw. Both values then
        // come back null.
        obj.get("code")?.takeIf { !it.isJsonNull }?.asString to
            obj.get("message")?.takeIf { !it.isJsonNull }?.asString
    } catch (_: Exception) {
        null to null
    }

    /**
     * ¿El texto del servidor es uno de los mensajes propios del RPC? Se reconoce
     * por exclusión: los errores SQL genéricos de PostgREST llevan palabras como
     * nombres de relaciones/columnas/funciones, que los mensajes propios no usan.
     */
    private fun mensajePropio(m: String?): Boolean {
        val t = m?.trim().orEmpty()
        // Empty text, or text longer than 220 characters, is never treated as a custom message.
        if (t.isEmpty() || t.length > 220) return false
        val s = t.lowercase()
        // The text is lowercased, so "Permission denied for function x" is rejected because it
        // contains "function".
        val claves = listOf("permission denied", "function", "relation", "column", "violates", "syntax")
        return claves.none { s.contains(it) }
    }

    const val SESION_VENCIDA = "Tu sesión venció. Vuelve a entrar con tu correo y contraseña."
    const val NO_SE_PUDO = "No se pudo cargar tu código. Inténtalo de nuevo en un momento."
    const val SIN_CODIGO =
        "Tu cuenta todavía no tiene un código para registrar clientes. Avísale a la oficina."
    const val NO_DISPONIBLE = "Todavía no disponible."

    const val EXPLICACION = "El cliente lo escanea al registrarse y queda en tu Master Hub."
}
