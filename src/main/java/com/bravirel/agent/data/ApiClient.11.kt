package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call needs the session's access token, and every error is returned as Result.failure
 * rather than thrown.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private val gson = Gson()

    /**
     * A default builder, so default timeouts apply and no interceptors are added.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .build()

    private val jsonMediaType: MediaType = "application/json".toMediaType()

    /** Fuerza el corte de caja del agente vía rpc_corte_forzar. */
    suspend fun forzarCorte(agentId: String, motivo: String): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            // These keys are sent as the named arguments of the call, so renaming one changes what
            // the server receives.
            val params = mapOf("p_agent_id" to agentId, "p_motivo" to motivo)
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_forzar")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                // execute() blocks the thread, which is why each call runs inside
                // withContext(Dispatchers.IO).
                val response = client.newCall(request).execute()
                // A missing body becomes "", so parseError and Gson always get a string.
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // Non-2xx responses become an IOException whose message comes from the body,
                    // with the fixed text as the fallback.
                    Result.failure(IOException(parseError(text, "Error en rpc_corte_forzar")))
                } else {
                    Result.success(gson.fromJson(text, ResultadoCorte::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Cierre de caja del agente actual (rpc_mi_cierre_de_caja). */
    suspend fun fetchMiCierre(): Result<CierreDeCaja> =
        withContext(Dispatchers.IO) {
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                // An empty map serializes to "{}", so the call sends a JSON object with no
                // arguments.
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_cierre_de_caja")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_mi_cierre_de_caja")))
                } else {
                    Result.success(gson.fromJson(text, CierreDeCaja::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Discrepancias pendientes (rpc_discrepancias_pendientes), convertidas a lista. */
    suspend fun fetchDiscrepancias(): Result<List<Discrepancia>> =
        withContext(Dispatchers.IO) {
            // Gson needs the concrete Array class here, because a generic List type would be lost
            // at runtime.
            val result: Result<Array<Discrepancia>> = try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_discrepancias_pendientes")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_discrepancias_pendientes")))
                } else {
                    Result.success(gson.fromJson(text, Array<Discrepancia>::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
            // map only changes a success, turning the array into a list; a failure passes through
            // unchanged.
            result.map { it.toList() }
        }

    /** Registra el seguimiento de una discrepancia (rpc_discrepancia_seguimiento). */
    suspend fun seguimientoDiscrepancia(
        id: String,
        nota: String,
        contactado: Boolean
    ): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            // Gson writes contactado as a JSON boolean, not a string.
            val params = mapOf(
                "p_discrepancia_id" to id,
                "p_nota" to nota,
                "p_contactado" to contactado
            )
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_discrepancia_seguimiento")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_discrepancia_seguimiento")))
                } else {
                    Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }
}
