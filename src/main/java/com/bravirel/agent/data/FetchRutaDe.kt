/*
 * Requests an adviser's route from the rpc_supervisor_ruta_de function through the REST rpc
 * endpoint. It posts the parameters as a JSON object and decodes the reply into RutaDeAsesor.
 */
package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fetches the route of an Asesor ([agentId]) via `rpc_supervisor_ruta_de`.
 * [conCartera] is sent as `p_con_cartera`; [fecha] is sent as `p_fecha` only when
 * not null. HTTP errors surface through [ApiClient.parseError]; other exceptions
 * go through [ErroresDeRed.traducir].
 */
suspend fun ApiClient.fetchRutaDe(agentId: String, conCartera: Boolean, fecha: String? = null): Result<RutaDeAsesor> =
    withContext(Dispatchers.IO) {
        val paramsMap = mutableMapOf<String, Any?>(
            "p_agent_id" to agentId,
            "p_con_cartera" to conCartera
        )
        // When fecha is null, the map holds only p_agent_id and p_con_cartera.
        fecha?.let { paramsMap["p_fecha"] = it }
        try {
            // This check sits inside the try but returns directly, so the caller gets an
            // IllegalStateException instead of a translated error.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val json = gson.toJson(paramsMap)
            val body = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_ruta_de")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            // The body is read before the status check so its text can be passed to parseError; an
            // absent body becomes the empty string.
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(responseBody, "Error en rpc_supervisor_ruta_de")))
            } else {
                // Gson decodes the whole body into one RutaDeAsesor; a malformed body throws and
                // is caught below.
                Result.success(gson.fromJson(responseBody, RutaDeAsesor::class.java))
            }
        } catch (e: Exception) {
            // Network failures and parse exceptions alike pass through ErroresDeRed.traducir,
            // which decides the exception the caller sees.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }
