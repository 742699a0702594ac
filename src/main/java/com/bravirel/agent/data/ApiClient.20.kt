package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val context: Context) {

    private val sessionManager = SessionManager(context)
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * A single client per ApiClient, so all calls share its connection pool and OkHttp's default
     * timeouts.
     */
    private val client = OkHttpClient()

    // ══════════════════════════════════════════════════════════
    // RECUPERACIÓN DE CLAVE
    // ══════════════════════════════════════════════════════════
    suspend fun solicitarRecuperacionClave(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Needs no session, so only the anon key is sent, without an Authorization header.
            val url = "${Config.SUPABASE_URL}/auth/v1/recover"
            val body = gson.toJson(mapOf("email" to email))
            val request = okhttp3.Request.Builder()
                .url(url)
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post(body.toRequestBody(jsonMediaType))
                .build()
            // execute() blocks the calling thread, which is why each call runs on Dispatchers.IO.
            val resp = client.newCall(request).execute()
            // The body can be read only once. It is read before the status check so that
            // parseError can use it on failure.
            val respBody = resp.body?.string() ?: ""
            if (resp.isSuccessful || resp.code == 200) {
                Result.success("Correo enviado. Revisá tu bandeja de entrada.")
            } else {
                Result.failure(IOException(parseError(respBody, "Error al solicitar recuperación")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
        }

    // ── CIERRE DE ARQUEO DE CAJA ────────────
    suspend fun closeCashReconciliation(countedUsd: Double): Result<String> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // Without an agent id the call fails here, before any request is made.
            val agentId = sessionManager.getAgentId() ?: return@withContext Result.failure(IllegalStateException("Solo un asesor cierra caja."))
            val payload = mapOf(
                "p_agent_id" to agentId,
                "p_counted_usd" to countedUsd,
                "p_delivered_usd" to countedUsd
            )
            val req = okhttp3.Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_close_cash_reconciliation")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()
            val res = client.newCall(req).execute()
            val resJson = res.body?.string() ?: ""
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(resJson, "Fallo al cerrar arqueo")))
            Result.success("Arqueo de caja cerrado exitosamente.")
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ══════════════════════════════════════════════════════════
    // NOTIFICACIONES
    // ══════════════════════════════════════════════════════════
    /** Mis alertas. En error se propaga el Result.failure, nunca se devuelve una lista
     * vacía que se lea como "no hay alertas"; solo se desempaqueta la lista. */
    suspend fun fetchNotifications(): Result<List<AgentAlert>> = fetchNotificationsSobre().map { it.alertas }

    /** Mis alertas junto con el resto del cuerpo de la respuesta. */
    suspend fun fetchNotificationsSobre(): Result<MisAlertas> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = okhttp3.Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(mapOf("p_limit" to 30)).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                // The failure message is the raw response text, which may be empty.
                return@withContext Result.failure(IOException(responseBody))
            }

            // Gson yields null for an empty body, so a successful empty response becomes a default
            // MisAlertas.
            Result.success(gson.fromJson(responseBody, MisAlertas::class.java) ?: MisAlertas())
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ══════════════════════════════════════════════════════════
    // PAGOS PENDIENTES
    // ══════════════════════════════════════════════════════════
    private fun extractPaymentId(respJson: String): String? {
        // Prefers "payment_id" over "id" when both are present: {"payment_id":"p1","id":"x"} gives
        // "p1". A bare primitive such as "abc" or 42 comes back as its text ("42"). Arrays and
        // other shapes give null, and any parse or conversion error also gives null.
        return try {
            val parsed = JsonParser.parseString(respJson)
            when {
                parsed.isJsonObject && parsed.asJsonObject.has("payment_id") -> parsed.asJsonObject["payment_id"].asString
                parsed.isJsonObject && parsed.asJsonObject.has("id") -> parsed.asJsonObject["id"].asString
                parsed.isJsonPrimitive -> parsed.asString
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchPagosReportadosPendientes(): Result<List<PagoReportado>> = withContext(Dispatchers.IO) {
        try {
            val bodyMap = mapOf(
                "p_limite" to 100
            )

            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = okhttp3.Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_pagos_reportados_pendientes")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(bodyMap).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_pagos_reportados_pendientes"))
                )
            }

            // The response must be a JSON array. The conversion to a list runs after the try, so a
            // failure passes through unchanged.
            Result.success(gson.fromJson(responseBody, Array<PagoReportado>::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }.map { it.toList() }
    }
}
