package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call reads the access token at request time and sends it as a Bearer token alongside the
 * anon apikey header.
 */
class ApiClient(
    private val sessionManager: SessionManager,
    private val gson: Gson,
    private val client: OkHttpClient,
    private val jsonMediaType: MediaType
) {

    /**
     * Consulta si el supervisor puede trabajar (rpc_supervisor_puede_trabajar).
     */
    suspend fun fetchPuedeTrabajarSupervisor(): Result<PuedeTrabajarCierre> = withContext(Dispatchers.IO) {
        try {
            // Without a stored token the call fails before any request is built, so no request
            // goes out without authorization.
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            // An empty map serializes to "{}", so the function is called with no named arguments.
            val json = gson.toJson(emptyMap<String, Any>())
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_puede_trabajar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            // execute() blocks the thread, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // A missing body becomes "", so parseError always receives a string.
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                // This IOException is returned, not thrown, so it skips the catch below and is
                // never passed through ErroresDeRed.traducir.
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_supervisor_puede_trabajar")))
            }

            val status = gson.fromJson(respBody, PuedeTrabajarCierre::class.java)
            Result.success(status)
        } catch (e: Exception) {
            // Network and JSON parsing failures both end here and come back as a failed Result
            // instead of being thrown.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Lista los cierres del supervisor; [dias] se envía como p_dias.
     */
    suspend fun fetchCierresSupervisor(dias: Int = 30): Result<CierresSupervisor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            // With the default this sends {"p_dias":30}; the key must match the function's
            // parameter name.
            val payload = mapOf("p_dias" to dias)
            val json = gson.toJson(payload)
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_cierres_listar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_supervisor_cierres_listar")))
            }

            val data = gson.fromJson(respBody, CierresSupervisor::class.java)
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Obtiene el efectivo por justificar del equipo del supervisor.
     */
    suspend fun fetchEfectivoPorJustificar(): Result<EfectivoPorJustificarEquipo> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            val json = gson.toJson(emptyMap<String, Any>())
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_efectivo_por_justificar_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_efectivo_por_justificar_equipo")))
            }

            val data = gson.fromJson(respBody, EfectivoPorJustificarEquipo::class.java)
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
