/*
 * Posts a payment commitment against an existing payment report to a Supabase RPC, authenticated
 * with the session's bearer token, and decodes the reply into ResultadoCompromiso. Non-2xx replies
 * become Result.failure through parseError; thrown exceptions become Result.failure through
 * ErroresDeRed.traducir.
 */
package com.bravirel.agent.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Registra un compromiso de pago sobre un reporte de pago existente mediante
 * `rpc_compromiso_de_pago_reportado`.
 *
 * `accessToken = null` → `Result.failure(IllegalStateException(...))`.
 */
suspend fun ApiClient.registrarCompromisoDePagoReportadoBody(
    reporteId: String,
    montoUsd: Double,
    venceAtIso: String,
    nota: String?
): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
    // Keys carry the p_ names of the RPC parameters, and values are serialized as given, so
    // venceAtIso must already be a timestamp string.
    val body = buildMap<String, Any?> {
        put("p_reporte_id", reporteId)
        put("p_monto_usd", montoUsd)
        put("p_vence_at", venceAtIso)
        // A null or blank note is left out of the JSON entirely, so "  " omits p_nota, while " ok
        // " is sent as "ok".
        if (!nota.isNullOrBlank()) put("p_nota", nota.trim())
    }
    try {
        val accessToken = sessionManager.accessToken
        if (accessToken == null) return@withContext Result.failure(IllegalStateException("No hay sesión"))

        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_compromiso_de_pago_reportado")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $accessToken")
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .build()

        val r = client.newCall(request).execute()
        val bodyStr = r.body?.string() ?: ""
        if (!r.isSuccessful) return@withContext Result.failure(IOException(parseError(bodyStr, "Error en rpc_compromiso_de_pago_reportado")))
        // A 2xx body that is not valid JSON makes fromJson throw, and the catch below turns that
        // into a failure.
        Result.success(gson.fromJson(bodyStr, ResultadoCompromiso::class.java))
    } catch (e: Exception) {
        Result.failure(ErroresDeRed.traducir(e))
    }
}
