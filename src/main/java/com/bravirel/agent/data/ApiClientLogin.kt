/*
 * Signs in with email and password against the Supabase auth token endpoint on the IO dispatcher,
 * then hands the decoded token response to completarSesion, whose Result becomes the login result.
 * HTTP errors and thrown failures both come back as Result.failure instead of propagating.
 */
package com.bravirel.agent.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.login(email: String, pass: String): Result<SystemUserProfile> = withContext(Dispatchers.IO) {
    try {
        // Only the email is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces in it count.
        val jsonContent = mapOf("email" to email.trim(), "password" to pass)
        val requestBody = gson.toJson(jsonContent).toRequestBody(jsonMediaType)
        
        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/auth/v1/token?grant_type=password")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .post(requestBody)
            .build()
            
        val response = client.newCall(request).execute()
        // A missing body becomes an empty string, so parseError and fromJson always get a non-null
        // String.
        val bodyStr = response.body?.string() ?: ""
        
        if (!response.isSuccessful) {
            return@withContext Result.failure(IOException(parseError(bodyStr, "Correo o contraseña incorrectos")))
        }
        
        val authResponse = gson.fromJson(bodyStr, AuthResponse::class.java)
        val sesion = completarSesion(authResponse)
        return@withContext sesion
    } catch (e: Throwable) {
        return@withContext Result.failure(traducirFallo(e))
    }
}
