package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every call runs its blocking OkHttp request on Dispatchers.IO, so callers can use these
 * functions from the main thread.
 */
class ApiClient {

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .build()

    suspend fun subirDocumentoKyc(
        token: String,
        userId: String,
        tipo: String,
        bytes: ByteArray
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // This path is also the success value; for userId "u1" and tipo "frente" it is
            // "u1/frente.jpg" inside the kyc bucket.
            val ruta = "$userId/$tipo.jpg"
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/storage/v1/object/kyc/$ruta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .header("x-upsert", "true")
                .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val payload = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(payload, "No se pudo subir el documento")))
            }
            Result.success(ruta)
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    suspend fun validarCodigoInvitacion(codigo: String): Result<ValidacionCodigo> = withContext(Dispatchers.IO) {
        try {
            val builder = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_validar_codigo_invitacion")
                .header("apikey", Config.SUPABASE_ANON_KEY)
            // The code is trimmed, so " ABC " and "ABC" are checked the same way.
            val bodyJson = gson.toJson(mapOf("p_codigo" to codigo.trim()))
            val request = builder.post(bodyJson.toRequestBody(jsonMediaType)).build()
            val response = client.newCall(request).execute()
            val payload = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(payload, "No se pudo revisar el código")))
            }
            Result.success(gson.fromJson(payload, ValidacionCodigo::class.java))
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // Returns null when the request fails or the server answers with an error.
    suspend fun paisesParaPostular(): List<PaisPostulacion>? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_paises_para_registro")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            // `use` closes the response on both the error branch and the success branch.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    PaisesPostulacion.desdeServidor(response.body?.string())
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun revisarPostulacion(
        pais: String,
        cedula: String,
        codigoInvitacion: String
    ): RevisionPostulacion = withContext(Dispatchers.IO) {
        try {
            val codigo = codigoInvitacion.trim()
            val httpCliente = client
            val bodyJson = gson.toJson(
                mapOf(
                    "p_pais" to pais,
                    "p_cedula" to cedula.trim(),
                    "p_codigo" to codigo
                )
            )
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_revisar_postulacion")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post(bodyJson.toRequestBody(jsonMediaType))
                .build()
            val response = httpCliente.newCall(request).execute()
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                RevisionPostulacion.enError(parseError(payload, "No se pudo revisar la postulación."))
            } else {
                // A success response whose body cannot be parsed gets its own message instead of
                // the generic failure text.
                try {
                    RevisionPostulacion.desdeServidor(payload)
                } catch (e: Exception) {
                    RevisionPostulacion.enError("Respuesta inválida del servidor.")
                }
            }
        } catch (e: Throwable) {
            // This function never throws. Every failure comes back as an error value, with a
            // fallback text when the translated failure has no message.
            RevisionPostulacion.enError(traducirFallo(e).message ?: "Error inesperado.")
        }
    }
}
