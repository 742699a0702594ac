package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sube UN documento KYC a Supabase Storage, al bucket `agent-kyc`, en la ruta
 * `{userId}/{tipo}-{ts}.jpg`.
 *
 * Devuelve la ruta relativa dentro del bucket (sin URL pública).
 */
suspend fun ApiClient.subirDocumentoKyc(
    userId: String,
    tipo: String,
    token: String,
    bytes: ByteArray
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // The millisecond timestamp gives repeat uploads of the same tipo distinct paths; with
        // x-upsert false a clashing path would be rejected, not overwritten.
        val nombre = "$userId/$tipo-${System.currentTimeMillis()}.jpg"
        val req = Request.Builder()
            .url("${Config.SUPABASE_URL}/storage/v1/object/agent-kyc/$nombre")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $token")
            .header("x-upsert", "false")
            .post(bytes.toRequestBody("image/jpeg".toMediaType())).build()
        val resp = client.newCall(req).execute()
        // The body is read before the status check so parseError can use the server's error text;
        // a missing body becomes an empty string.
        val respBody = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) return@withContext Result.failure(IOException(parseError(respBody, "No se pudo subir la foto. Revisa tu conexion.")))
        // Solo se devuelve la ruta relativa; no se arma ninguna URL de acceso.
        Result.success(nombre)
    } catch (e: Throwable) {
        // Any thrown error comes back as a failed Result through traducirFallo, never as an
        // exception.
        Result.failure(traducirFallo(e))
    }
}
