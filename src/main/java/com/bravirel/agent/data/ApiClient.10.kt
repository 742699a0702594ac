package com.bravirel.agent.data

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Every method posts to a Supabase RPC endpoint with the anon key plus the session's bearer token,
 * and reports failures as a Result instead of throwing.
 */
class ApiClient(
    private val sessionManager: SessionManager
) {
    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    private val gson: Gson = Gson()

    /**
     * One client is shared by all calls, so they reuse its connection pool.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * The blocking execute() call is why each request runs on Dispatchers.IO.
     */
    suspend fun fetchCortesEquipo(): Result<List<AsesorCortes>> = withContext(Dispatchers.IO) {
        // The array is turned into a list after the request, outside the error handling.
        val equipo: Result<Array<AsesorCortes>> = try {
            // A missing token fails at once, without sending a request.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // An RPC without parameters still gets a JSON object body, "{}".
            val bodyJson = gson.toJson(emptyMap<String, Any>())
            val body = bodyJson.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_cortes_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            // A null body becomes "", so the error parsing below always gets a string.
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // This return is not an exception, so the catch below does not pass this error
                // through ErroresDeRed.
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_cortes_equipo"))
                )
            }
            Result.success(gson.fromJson(responseBody, Array<AsesorCortes>::class.java))
        } catch (e: Exception) {
            // Any thrown exception lands here, including network and JSON parsing errors.
            Result.failure(ErroresDeRed.traducir(e))
        }
        equipo.map { it.toList() }
    }

    /**
     * Cierra un corte enviando el monto recibido en USD.
     */
    suspend fun cerrarCorte(
        corteId: String,
        recibido: Double?,
        nota: String?
    ): Result<ResultadoCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // With default Gson settings, null map values are left out of the JSON, so a null
            // recibido or nota is omitted rather than sent as null.
            val payload = mapOf(
                "p_corte_id" to corteId,
                "p_recibido_usd" to recibido,
                "p_nota" to nota
            )
            val body = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_cerrar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_corte_cerrar"))
                )
            }
            Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Pide una corte Z para un asesor.
     */
    suspend fun pedirCorteZ(agentId: String, motivo: String?): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // A null motivo is left out of the JSON, as in cerrarCorte.
                val payload = mapOf("p_agent_id" to agentId, "p_motivo" to motivo)
                val body = gson.toJson(payload).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_pedir_z")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        IOException(parseError(responseBody, "Error en rpc_corte_pedir_z"))
                    )
                }
                Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /**
     * Resuelve el sobrante de un corte según el [tipo] indicado.
     */
    suspend fun resolverSobrante(
        corteId: String,
        tipo: String,
        nota: String?
    ): Result<ResultadoCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // tipo is sent as given and is not checked here.
            val payload = mapOf(
                "p_corte_id" to corteId,
                "p_tipo" to tipo,
                "p_nota" to nota
            )
            val body = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_resolver_sobrante")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_corte_resolver_sobrante"))
                )
            }
            Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
