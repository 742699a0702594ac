package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.google.gson.Gson

// Suspend calls to Supabase RPC endpoints (reminders and live location) that run on the IO dispatcher.
class ApiClient(
    private val sessionManager: SessionManager,
) {
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * A single client is reused for every call, so requests share its connection pool.
     */
    private val client = OkHttpClient()

    suspend fun crearRecordatorio(fechaHoraIso: String, texto: String, clientId: String?): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            val payload = buildMap {
                put("p_fecha_hora", fechaHoraIso)
                put("p_texto", texto)
                // When clientId is null, the key is left out of the request rather than sent with
                // a value.
                if (clientId != null) put("p_client_id", clientId)
            }
            try {
                // A missing session is reported as is, without going through ErroresDeRed
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                // Supabase needs both headers. apikey identifies the project, and the bearer token
                // identifies the signed-in user.
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agenda_nota")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                // execute() blocks the thread until the response arrives, which is why each call
                // runs on Dispatchers.IO.
                val resp = client.newCall(req).execute()
                // The body is read before the status check so that an error reply can supply its
                // own message. A missing body becomes "".
                val body = resp.body?.string().orEmpty()
                // A non-2xx status becomes an IOException carrying parseError's text, with the RPC
                // name as the fallback.
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_agenda_nota")))
                else Result.success(gson.fromJson(body, ResultadoCompromiso::class.java))
            } catch (e: Exception) {
                // This also catches Gson failures from a malformed success body, so they are
                // translated like network errors.
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    suspend fun marcarRecordatorio(id: String, hecho: Boolean): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            val payload = mapOf("p_nota_id" to id, "p_hecha" to hecho)
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agenda_nota_hecha")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val resp = client.newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_agenda_nota_hecha")))
                else Result.success(gson.fromJson(body, ResultadoCompromiso::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    suspend fun pedirUbicacionEnVivo(clientId: String, motivo: String?): Result<PedidoUbicacion> =
        withContext(Dispatchers.IO) {
            // Blank or whitespace-only reasons become null, and others are trimmed: "  " gives
            // null, " x " gives "x".
            val motivoLimpio = motivo?.trim()?.takeIf { it.isNotBlank() }
            val payload = mapOf("p_client_id" to clientId, "p_motivo" to motivoLimpio)
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_pedir_ubicacion_en_vivo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val resp = client.newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_pedir_ubicacion_en_vivo")))
                else Result.success(gson.fromJson(body, PedidoUbicacion::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

}
