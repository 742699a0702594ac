/*
 * Asks Supabase auth to email a password-reset link, sending only the apikey header and passing
 * Config.RESET_PASSWORD_URL as the redirect target. On success it returns a fixed confirmation
 * message and ignores the response body; HTTP errors and exceptions come back as Result.failure.
 */
package com.bravirel.agent.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.solicitarRecuperacionClave(email: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        // Al omitir el token JWT, la petición se procesará como 'anon'
        val normalizado = email.trim().lowercase()
        val jsonContent = mapOf("email" to normalizado)
        // The redirect URL is percent-encoded because it travels as a query value, and its own ?
        // or & characters would otherwise split the outer query string.
        val encodedUrl = java.net.URLEncoder.encode(Config.RESET_PASSWORD_URL, "UTF-8")
        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/auth/v1/recover?redirect_to=$encodedUrl")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .post(gson.toJson(jsonContent).toRequestBody(jsonMediaType))
            .build()
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            return@withContext Result.failure(IOException(parseError(bodyStr, "No se pudo procesar la solicitud de recuperación.")))
        }
        return@withContext Result.success("Se ha enviado un enlace seguro a tu correo electrónico para restablecer tu contraseña.")
    } catch(e: Exception) {
        return@withContext Result.failure(ErroresDeRed.traducir(e))
    }
}
