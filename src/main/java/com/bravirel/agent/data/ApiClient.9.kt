package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps Supabase RPC calls, and each call returns a Result instead of throwing.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private val gson: Gson = Gson()
    private val jsonMediaType: MediaType = "application/json".toMediaType()
    /**
     * A single client is shared by every call in this class.
     */
    private val client: OkHttpClient = OkHttpClient()

    /**
     * For example, "rpc/rpc_corte_enviar" becomes "<SUPABASE_URL>/rest/v1/rpc/rpc_corte_enviar".
     */
    private fun supaUrl(path: String) = "${Config.SUPABASE_URL}/rest/v1/$path"

    // ============================================
    // Devoluciones
    // ============================================

    suspend fun confirmarDevolucion(
        returnId: String,
        firmante: String,
        firma: Map<String, Any?>,
        lat: Double?,
        lng: Double?
    ): Result<ResultadoDevolucion> = withContext(Dispatchers.IO) {
        try {
            // Without a session token, this returns a failure before any network call is made.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // Keys must match the RPC's parameter names. Gson leaves null map entries out by
            // default, so a null lat or lng is omitted rather than sent as null.
            val payload = mapOf(
                "p_return_id" to returnId,
                "p_firmante" to firmante,
                "p_firma" to firma,
                "p_lat" to lat,
                "p_lng" to lng
            )

            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_confirmar_devolucion"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()

            // execute() blocks, which is why the whole call runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            // The body is read once, before the status check, so a failed call can still pass the
            // server's error text to parseError; a missing body becomes an empty string.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_confirmar_devolucion")))
            Result.success(gson.fromJson(body, ResultadoDevolucion::class.java))
        } catch (e: Exception) {
            // Any exception, including a parse error from fromJson, is returned as a failure
            // instead of being thrown.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ============================================
    // Corte
    // ============================================

    /** Estado de mi corte. */
    suspend fun fetchMiCorte(): Result<MiCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_corte_mi_estado"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_corte_mi_estado")))
            Result.success(gson.fromJson(body, MiCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** ¿Puede el asesor trabajar ahora mismo? */
    suspend fun fetchPuedeTrabajar(): Result<EstadoCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_asesor_puede_trabajar"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_asesor_puede_trabajar")))
            Result.success(gson.fromJson(body, EstadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** Envía mi corte con el efectivo contado y una nota. */
    suspend fun enviarCorte(efectivoContado: Double, nota: String): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val payload = mapOf(
                    "p_efectivo_contado" to efectivoContado,
                    "p_nota" to nota
                )
                val request = Request.Builder()
                    .url(supaUrl("rpc/rpc_corte_enviar"))
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()
                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful)
                    return@withContext Result.failure(IOException(parseError(body, "Error en rpc_corte_enviar")))
                Result.success(gson.fromJson(body, ResultadoCorte::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

}
