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
 * Calls the Supabase RPC endpoints with the session's access token; every call returns a Result
 * and does not throw.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private val client = OkHttpClient.Builder()
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Agenda del día vía rpc_agenda; fecha y agente solo viajan si vienen informados.
    suspend fun fetchAgenda(fecha: String?, agentId: String?): Result<AgendaDia> = withContext(Dispatchers.IO) {
        val params = buildMap<String, Any?> {
            if (fecha != null) put("p_fecha", fecha)
            if (agentId != null) put("p_agent_id", agentId)
        }
        try {
            // A missing token fails at once, before any request is built or sent.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_agenda")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // execute() blocks the thread, which is why each call runs on Dispatchers.IO.
            val response = client.newCall(req).execute()
            // The body is read once and reused for both the error and success paths; a missing
            // body becomes an empty string.
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // A non-2xx status becomes an IOException whose message comes from parseError,
                // with this text as the fallback.
                Result.failure(IOException(parseError(text, "Error en rpc_agenda")))
            } else {
                Result.success(gson.fromJson(text, AgendaDia::class.java))
            }
        } catch (e: Exception) {
            // Any exception here, JSON parsing included, passes through ErroresDeRed.traducir.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Registra un compromiso de pago firmado; posición, nota y pago asociado son opcionales.
    suspend fun registrarCompromiso(
        clientId: String,
        montoUsd: Double,
        venceAtIso: String,
        firmante: String,
        firma: Map<String, Any?>,
        lat: Double?,
        lng: Double?,
        nota: String?,
        paymentId: String?
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        val params = buildMap<String, Any?> {
            put("p_client_id", clientId)
            put("p_monto_usd", montoUsd)
            put("p_vence_at", venceAtIso)
            put("p_firmante", firmante)
            // The signature map goes out as a nested JSON object under p_firma.
            put("p_firma", firma)
            // Latitude and longitude are sent independently, so one can be sent without the other.
            if (lat != null) put("p_lat", lat)
            if (lng != null) put("p_lng", lng)
            // A blank note is left out just like a null one.
            if (!nota.isNullOrBlank()) put("p_nota", nota)
            if (paymentId != null) put("p_payment_id", paymentId)
        }
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_registrar_compromiso")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(text, "Error en rpc_registrar_compromiso")))
            } else {
                Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Anula un compromiso indicando el motivo.
    suspend fun anularCompromiso(id: String, motivo: String): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        // Both parameters are always sent.
        val params = mapOf("p_compromiso_id" to id, "p_motivo" to motivo)
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_anular_compromiso")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(text, "Error en rpc_anular_compromiso")))
            } else {
                Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }
}
