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

class ApiClient(private val sessionManager: SessionManager) {
    private val gson = Gson()
    /**
     * One client is shared by every call so they reuse its connection pool and threads.
     */
    private val client = OkHttpClient()
    private val jsonMediaType: MediaType = "application/json".toMediaType()

    /**
     * RPC rpc_escalera_cliente. Sin sesión o con respuesta no exitosa devuelve un fallo;
     * las demás excepciones pasan por [ErroresDeRed.traducir].
     */
    suspend fun fetchEscalera(clientId: String): Result<EscaleraCliente> = withContext(Dispatchers.IO) {
        try {
            // With no token, the call fails before any request is built.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(mapOf("p_client_id" to clientId))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_escalera_cliente")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            // execute() blocks the thread. That is acceptable only because the whole call runs
            // inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // The body is read before the status check so error responses can still supply a
            // message. A missing body becomes an empty string.
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-2xx status becomes an IOException whose message comes from parseError,
                // with the RPC-specific text as fallback.
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_escalera_cliente")))
            }
            Result.success(gson.fromJson(txt, EscaleraCliente::class.java))
        } catch (e: Exception) {
            // This also catches JSON parsing failures from fromJson, not only network errors.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** RPC rpc_registrar_aviso_mora: registra un aviso de mora para el cliente, con nota y posición opcional. */
    suspend fun registrarAvisoMora(
        clientId: String, nota: String, lat: Double?, lng: Double?
    ): Result<ResultadoGestion> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // Gson drops null map entries by default, so a missing lat or lng is left out of the
            // JSON rather than sent as null.
            val body = gson.toJson(mapOf(
                "p_client_id" to clientId, "p_nota" to nota, "p_lat" to lat, "p_lng" to lng
            )).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_registrar_aviso_mora")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            val response = client.newCall(request).execute()
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_registrar_aviso_mora")))
            }
            Result.success(gson.fromJson(txt, ResultadoGestion::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** RPC rpc_solicitar_candado: el agente solicita un candado sobre el cliente, con un motivo. */
    suspend fun solicitarCandado(clientId: String, motivo: String): Result<ResultadoGestion> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(mapOf(
                "p_client_id" to clientId, "p_motivo" to motivo
            )).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_solicitar_candado")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            val response = client.newCall(request).execute()
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_solicitar_candado")))
            }
            Result.success(gson.fromJson(txt, ResultadoGestion::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
