/*
 * Downloads a stored support file as a byte array through the storage service's authenticated
 * object endpoint. The stored value is first resolved to a storage path by
 * AvalesLogica.rutaSoporte, each path segment is URL-encoded, and a GET is sent with the session
 * token. Results map to user-facing messages: a 401 means an expired session, while other non-2xx
 * codes, a missing body or oversized content give the generic "open it in the Torre" message.
 * Exceptions that ErroresDeRed.esDeRed recognizes become SinConexionException.
 */
package com.bravirel.agent.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Descarga un soporte del bucket kyc-documents con el token del usuario.
 *
 * La descarga se acota a 8 MiB: primero por Content-Length (sin bajar bytes) y
 * luego por los bytes realmente leídos, por si el servidor no manda el tamaño.
 * Cualquier fallo sale como un mensaje legible para el usuario.
 */
suspend fun ApiClient.descargarSoporteGracia(guardado: String): Result<ByteArray> = withContext(Dispatchers.IO) {
    // A null path means the stored value could not be resolved, so this fails before any session
    // check or request is made.
    val ruta = AvalesLogica.rutaSoporte(guardado)
        ?: return@withContext Result.failure(
            IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre."),
        )
    val token = sessionManager.getAccessToken()
        ?: return@withContext Result.failure(
            IOException("Tu sesión venció. Vuelve a entrar con tu correo y contraseña."),
        )

    try {
        // Encoding segment by segment keeps the slashes as separators. URLEncoder does form
        // encoding, so a space comes out as '+', which is swapped for %20; for example, "a
        // b/c.pdf" becomes "a%20b/c.pdf".
        val segmentos = ruta.split('/').joinToString("/") { seg ->
            URLEncoder.encode(seg, "UTF-8").replace("+", "%20")
        }
        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/storage/v1/object/authenticated/kyc-documents/$segmentos")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        val response = client.newCall(request).execute()
        response.use { resp ->
            when {
                // The 401 case is tested before the general failure case so that an expired token
                // gets the re-login message instead of the generic one.
                resp.code == 401 -> return@withContext Result.failure(
                    IOException("Tu sesión venció. Vuelve a entrar con tu correo y contraseña."),
                )
                !resp.isSuccessful -> return@withContext Result.failure(
                    IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre."),
                )
            }
            val fuente = resp.body
                ?: return@withContext Result.failure(
                    IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre."),
                )
            // contentLength() returns -1 when the size is unknown, so this check passes and the
            // loop below enforces the limit.
            if (fuente.contentLength() > 8388608L) {
                return@withContext Result.failure(
                    IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre."),
                )
            }
            // Lectura por bloques; se corta en cuanto se supera el límite.
            val salida = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            val entrada = fuente.byteStream()
            var excedido = false
            entrada.use { input ->
                while (true) {
                    val leidos = input.read(buffer)
                    if (leidos < 0) break
                    salida.write(buffer, 0, leidos)
                    // The size is checked after each write, so up to one 16 KiB block beyond 8 MiB
                    // can be buffered before the loop stops.
                    if (salida.size() > 8388608) {
                        excedido = true
                        break
                    }
                }
            }
            if (excedido) {
                return@withContext Result.failure(
                    IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre."),
                )
            }
            Result.success(salida.toByteArray())
        }
    } catch (e: Exception) {
        // Only exceptions that ErroresDeRed.esDeRed accepts keep their cause. Anything else,
        // including read errors, is reduced to the generic message and the original exception is
        // dropped.
        Result.failure(
            if (ErroresDeRed.esDeRed(e)) {
                SinConexionException(causa = e)
            } else {
                IOException("No se pudo abrir el soporte desde la app. Ábrelo en la Torre.")
            },
        )
    }
}
