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
 * Suspend calls to the Supabase RPC endpoints for live location,
 * alert notices and returns.
 */
class ApiClient(
    private val sessionManager: SessionManager,
    private val gson: Gson,
    private val client: OkHttpClient,
    private val jsonMediaType: MediaType
) {

    // ================================================================
    // UBICACIÓN EN VIVO
    // ================================================================

    suspend fun verUbicacionEnVivo(requestId: String): Result<SesionUbicacion> =
        withContext(Dispatchers.IO) {
            // The JSON key must match the RPC's parameter name, because PostgREST binds body keys
            // to function arguments by name.
            val params = mapOf("p_request_id" to requestId)
            try {
                // The token is read inside the try, so an exception from getAccessToken is
                // translated like a network error. A null token fails with "No hay sesión" before
                // any request is sent.
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_ver_ubicacion_en_vivo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                // execute() blocks the calling thread, which is why every call here runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                // string() reads the whole body into memory and closes it. A missing body becomes
                // an empty string.
                val responseBody = response.body?.string() ?: ""
                // The body is read before the status check so parseError can use the server's
                // error text. The RPC-named message is the fallback when the body gives nothing.
                if (!response.isSuccessful) return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_ver_ubicacion_en_vivo")))
                // The response is decoded as a single object, not an array.
                return@withContext Result.success(gson.fromJson(responseBody, SesionUbicacion::class.java))
            } catch (e: Exception) {
                // Every exception is mapped through ErroresDeRed.traducir, including Gson parse
                // errors, so callers get a Result instead of a throw.
                return@withContext Result.failure(ErroresDeRed.traducir(e))
            }
        }

    // ================================================================
    // AVISO DE ALERTAS
    // ================================================================

    suspend fun fetchMiAvisoAlertas(): Result<AvisoTemas> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // Serializes to "{}". The RPC takes no arguments, but the POST still sends an empty
            // JSON object as its argument set.
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_aviso_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_mi_aviso_alertas"))
            )
            return@withContext Result.success(gson.fromJson(responseBody, AvisoTemas::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ================================================================
    // PROBAR ALERTA EN ESTE DISPOSITIVO
    //
    // Llama a `rpc_probar_mi_aviso_alertas`.
    // ================================================================

    suspend fun probarMiAvisoAlertas(): Result<AvisoPrueba> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_probar_mi_aviso_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_probar_mi_aviso_alertas"))
            )
            return@withContext Result.success(gson.fromJson(responseBody, AvisoPrueba::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ================================================================
    // MIS DEVOLUCIONES
    // ================================================================

    suspend fun fetchMisDevoluciones(): Result<MisDevoluciones> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_devoluciones")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_mis_devoluciones"))
            )
            return@withContext Result.success(gson.fromJson(responseBody, MisDevoluciones::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }
}
