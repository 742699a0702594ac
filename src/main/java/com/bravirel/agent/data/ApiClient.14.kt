package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call runs on Dispatchers.IO because execute() blocks. Errors from building, sending or
 * parsing a request come back as Result.failure instead of being thrown.
 */
class ApiClient(private val context: Context) {

    private val sessionManager = SessionManager(context)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    // ==========================================
    // RPCs de cartera del asesor
    // ==========================================

    /** rpc_ficha_de_pais(p_pais): ficha del país. */
    suspend fun fetchFichaDePais(pais: String): Result<FichaPais> = withContext(Dispatchers.IO) {
        try {
            // The token is read again on every call. Without a session the call fails with
            // IllegalStateException before any request is sent, and that error is not passed
            // through ErroresDeRed.traducir.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(mapOf("p_pais" to pais))
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_ficha_de_pais")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            // string() reads the whole body and closes it. A null body becomes "", so parseError
            // gets an empty string and falls back to its default message.
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // A body that doesn't match FichaPais raises an exception inside the try, which
                // traducir then turns into a failure.
                Result.success(gson.fromJson(body, FichaPais::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_ficha_de_pais")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** rpc_mi_cartera(): la cartera del asesor. */
    suspend fun fetchMiCartera(): Result<CarteraAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // An empty map serializes to "{}", so the RPC gets an argument object with no
            // parameters rather than an empty body.
            val json = gson.toJson(emptyMap<String, String>())
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_cartera")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, CarteraAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_mi_cartera")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** rpc_cartera_de_asesor(p_agent_id): cartera de un asesor. */
    suspend fun fetchCarteraDeAsesor(agentId: String): Result<CarteraAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(mapOf("p_agent_id" to agentId))
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_cartera_de_asesor")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, CarteraAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_cartera_de_asesor")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * rpc_asesor_resumen_dinero: resumen de dinero de UN asesor concreto en un rango
     * de fechas.
     */
    suspend fun fetchResumenDinero(
        agentId: String,
        desde: String,
        hasta: String
    ): Result<ResumenDineroAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // The map keys must match the RPC parameter names exactly. desde and hasta are sent as
            // given, with no format check here.
            val json = gson.toJson(
                mapOf(
                    "p_agent_id" to agentId,
                    "p_desde" to desde,
                    "p_hasta" to hasta
                )
            )
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_asesor_resumen_dinero")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, ResumenDineroAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_asesor_resumen_dinero")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
