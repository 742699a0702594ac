package com.bravirel.agent.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Decisión del agente sobre un reporte de pago.
 *
 * El RPC `rpc_resolver_pago_reportado` se llama con el `accessToken` como `Bearer`; por eso
 * este helper lee `sessionManager.getAccessToken()`. Cuando el token es `null` devolvemos
 * `Result.failure(IllegalStateException(...))` antes de hacer la llamada de red.
 *
 * Respuestas no exitosas se convierten en `IOException(parseError(...))`.
 */
suspend fun ApiClient.resolverPagoReportadoBody(
    reporteId: String,
    accion: String,
    motivo: String?,
    monto: Double?,
    referencia: String?
): Result<RespuestaResolverPago> = withContext(Dispatchers.IO) {
    // Optional fields are dropped rather than sent as null. Motivo and referencia are dropped when
    // null or blank, and sent trimmed otherwise. Monto is dropped unless it is positive, so monto
    // = 0.0 or -5.0 sends no p_monto.
    val body = buildMap<String, Any?> {
        put("p_reporte_id", reporteId)
        put("p_accion", accion)
        if (!motivo.isNullOrBlank()) put("p_motivo", motivo.trim())
        if (monto != null && monto > 0) put("p_monto", monto)
        if (!referencia.isNullOrBlank()) put("p_referencia", referencia.trim())
    }
    try {
        val accessToken = sessionManager.accessToken
            ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_resolver_pago_reportado")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $accessToken")
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .build()

        // The reporte id and accion are always sent; only the three optional fields depend on the
        // input.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_resolver_pago_reportado")))
        }
        Result.success(gson.fromJson(responseBody, RespuestaResolverPago::class.java))
    } catch (e: Exception) {
        // Only Exception subclasses are caught and translated; any other Throwable propagates.
        Result.failure(ErroresDeRed.traducir(e))
    }
}
