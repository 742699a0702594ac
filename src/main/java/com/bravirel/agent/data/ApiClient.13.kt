package com.bravirel.agent.data

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Wraps the RPC calls of the cobrador screens. Each call posts JSON with the anon key and the
 * session token, and returns a Result instead of throwing.
 */
class ApiClient(private val sessionManager: SessionManager, private val gson: Gson, private val client: OkHttpClient, private val jsonMediaType: MediaType) {

    /** Historial de cobros del cobrador para una ventana de fechas. La RPC devuelve un OBJETO. */
    suspend fun fetchMisCobros(desde: String, hasta: String): Result<HistorialCobros> = withContext(Dispatchers.IO) {
            try {
                val body = mapOf("p_desde" to desde, "p_hasta" to hasta)
                // Without a session token nothing is sent, and the caller gets a failure rather
                // than an exception.
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(body).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_cobros_historial")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                // execute() blocks until the response arrives, which is why each call runs inside
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                // The body is read before the status check so that parseError gets the server's
                // error text. A missing body becomes an empty string.
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_cobros_historial")))
                }

                Result.success(gson.fromJson(responseBody, HistorialCobros::class.java))
            } catch (e: Exception) {
                // Every exception, including JSON parse errors, is translated and returned as a
                // failure.
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Actividad de campo de un cobrador. La RPC devuelve un OBJETO. */
    suspend fun fetchActividadCobrador(agentId: String?, desde: String, hasta: String): Result<ActividadCobrador> = withContext(Dispatchers.IO) {
            try {
                // agentId is nullable and is passed to the RPC as given.
                val body = mapOf("p_agent_id" to agentId, "p_desde" to desde, "p_hasta" to hasta)
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(body).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_actividad_cobrador")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_actividad_cobrador")))
                }

                Result.success(gson.fromJson(responseBody, ActividadCobrador::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Códigos del cobrador. La RPC devuelve un OBJETO (no lista). */
    suspend fun fetchMisCodigos(): Result<MisCodigos> = withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // The RPC takes no parameters, but the POST still needs a body, so an empty JSON
                // object is sent.
                val requestBody = gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_codigos")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_codigos")))
                }

                Result.success(gson.fromJson(responseBody, MisCodigos::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Códigos del equipo. La RPC devuelve un ARRAY. */
    suspend fun fetchCodigosDelEquipo(): Result<List<CodigoDelEquipo>> {
        return withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_codigos_del_equipo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_codigos_del_equipo")))
                }

                // Gson parses into an array because a generic List type is erased at runtime. The
                // map below turns it into a List only on success, so "[]" gives an empty list.
                Result.success(gson.fromJson(responseBody, Array<CodigoDelEquipo>::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }.map { it.toList() }
    }

}
