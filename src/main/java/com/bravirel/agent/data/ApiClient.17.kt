package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call runs a blocking OkHttp request on Dispatchers.IO and reports every outcome as a
 * Result. Exceptions are caught and returned as failures, not thrown.
 */
class ApiClient(private val context: Context) {

    private val sessionManager = SessionManager(context)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // RPC: rpc_declarar_entrega_caja
    suspend fun declararEntregaCaja(
        declaradoUsd: Double,
        notas: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf(
                "p_declared_usd" to declaradoUsd,
                "p_notes"        to notas
            )
            // A missing token fails the call before any request is sent.
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_declarar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(body).toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            // A response with no body is read as an empty string, so error parsing always gets a
            // string.
            val b = res.body?.string() ?: ""
            // parseError gets this RPC's name as its fallback message.
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(b, "Error en rpc_declarar_entrega_caja")))
            Result.success(gson.fromJson(b, ResultadoEntrega::class.java))
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // RPC: rpc_mi_caja
    suspend fun fetchCashBalance(): Result<CashBalance> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            val b = res.body?.string() ?: ""
            // Unlike the other calls, the raw response body itself becomes the error message.
            if (!res.isSuccessful) return@withContext Result.failure(IOException(b))
            // An empty body parses to null, which becomes a default CashBalance.
            Result.success(gson.fromJson(b, CashBalance::class.java) ?: CashBalance())
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // RPC: rpc_agent_report_location (reporta posición + nivel de batería en un
    // solo ping).
    suspend fun reportLocation(
        lat: Double, lng: Double, accuracy: Float?, battery: Int?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = mapOf(
                "p_lat"           to lat,
                "p_lng"           to lng,
                "p_accuracy"      to (accuracy ?: 0f),
                "p_battery_level" to (battery ?: 100)
            )
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agent_report_location")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(body).toRequestBody(jsonMediaType)).build()
            // A non-2xx status yields success(false), not a failure. The body is never read, and
            // use closes the response.
            client.newCall(req).execute().use { res -> Result.success(res.isSuccessful) }
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // ── RPCs de Socios Aliados (Master Hubs) ─────────────────────────────────
    // Sin sesión: solo se envía la apikey pública (anon).

    // RPC: rpc_franquicias_para_postular
    suspend fun fetchActiveSocios(): Result<List<SocioOption>> = withContext(Dispatchers.IO) {
        try {
            // There is no Authorization header, so this works without a session.
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_franquicias_para_postular")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post("{}".toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            val b = res.body?.string() ?: ""
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(b, "No se pudo cargar la lista de Master Hubs")))
            // A TypeToken keeps the List element type, which a plain class literal would lose.
            val listType: Type = object : TypeToken<List<SocioOption>>() {}.type
            // An empty body yields an empty list.
            Result.success(gson.fromJson<List<SocioOption>>(b, listType) ?: emptyList())
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }

}
