package com.bravirel.agent.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.bravirel.agent.ui.alerts.VistaPreviaPago
import com.bravirel.agent.ui.alerts.VistaPreviaPagoTexto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps the backend RPC calls. Each one needs a session token, runs its blocking network work on
 * Dispatchers.IO, and returns errors as Result.failure.
 */
class ApiClient(private val sessionManager: SessionManager) {

    /**
     * One client is shared by every call so they reuse the same connection pool.
     */
    private val client = OkHttpClient()
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun resolverPagoReportado(
        reporteId: String,
        accion: String,
        motivo: String? = null,
        monto: Double? = null,
        referencia: String? = null,
    ): Result<RespuestaResolverPago> = withContext(Dispatchers.IO) {
        resolverPagoReportadoBody(reporteId, accion, motivo, monto, referencia)
    }

    /**
     * Registra un compromiso de pago atado a un reporte: cuánto cubre, cuándo
     * vence y una nota.
     */
    suspend fun registrarCompromisoDePagoReportado(
        reporteId: String,
        montoUsd: Double,
        venceAtIso: String,
        nota: String,
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        registrarCompromisoDePagoReportadoBody(reporteId, montoUsd, venceAtIso, nota)
    }

    /**
     * Vista previa de cómo se aplicaría este monto al préstamo, consultada al
     * backend. Si la respuesta no se puede interpretar, devuelve Result.failure
     * en vez de lanzar.
     */
    suspend fun fetchVistaPreviaPago(loanId: String, montoUsd: Double): Result<VistaPreviaPago> =
        withContext(Dispatchers.IO) {
            // These keys become the RPC's named parameters, so they must match the function's
            // argument names.
            val payload = mapOf("p_loan_id" to loanId, "p_monto_usd" to montoUsd)
            // Only the request and the JSON read happen inside this try. Interpreting the result
            // happens afterwards in mapCatching, so a parse error also ends up as a failure
            // instead of being thrown.
            val respuesta: Result<JsonElement> = try {
                val accessToken = sessionManager.getAccessToken()
                // With no token the call fails at once and sends nothing over the network.
                if (accessToken == null) {
                    Result.failure(IllegalStateException("No hay sesión"))
                } else {
                    val body = gson.toJson(payload).toRequestBody(jsonMediaType)

                    val request = Request.Builder()
                        .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_vista_previa_pago")
                        .header("apikey", Config.SUPABASE_ANON_KEY)
                        .header("Authorization", "Bearer $accessToken")
                        .post(body)
                        .build()

                    // execute() blocks the thread, which is why the work runs inside
                    // withContext(Dispatchers.IO).
                    val response = client.newCall(request).execute()
                    // The body is read before the status check because parseError builds the error
                    // message from it. A missing body becomes "".
                    val responseBody = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        Result.failure(IOException(parseError(responseBody, "Error en rpc_vista_previa_pago")))
                    } else {
                        Result.success(gson.fromJson(responseBody, JsonElement::class.java))
                    }
                }
            } catch (e: Exception) {
                // Every exception, including I/O and JSON errors, goes through
                // ErroresDeRed.traducir.
                Result.failure(ErroresDeRed.traducir(e))
            }
            // Un formato inesperado termina como Result.failure.
            respuesta.mapCatching { VistaPreviaPagoTexto.interpretar(it) }
        }

    suspend fun fetchEscaleraNiveles(): Result<EscaleraNiveles> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
            if (accessToken == null) {
                Result.failure(IllegalStateException("No hay sesión"))
            } else {
                // This RPC takes no arguments, but it still receives an empty JSON object as its
                // body.
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)

                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_escalera_de_niveles")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(responseBody, "Error en rpc_escalera_de_niveles")))
                } else {
                    Result.success(gson.fromJson(responseBody, EscaleraNiveles::class.java))
                }
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun fetchMisActivos(): Result<List<ActivoMio>> = withContext(Dispatchers.IO) {
        val respuesta: Result<Array<ActivoMio>> = try {
            val accessToken = sessionManager.getAccessToken()
            if (accessToken == null) {
                Result.failure(IllegalStateException("No hay sesión"))
            } else {
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)

                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_activos")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_activos")))
                } else {
                    Result.success(gson.fromJson(responseBody, Array<ActivoMio>::class.java))
                }
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
        // Gson reads into an array because ::class.java has no generic type for a List. The array
        // is converted to a List here.
        respuesta.map { it.toList() }
    }

}
