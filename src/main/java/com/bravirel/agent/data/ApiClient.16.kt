package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val sessionManager: SessionManager
) {
    private val gson = Gson()
    /**
     * One client per ApiClient is shared by all three RPC calls, so connections can be reused.
     */
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Confirma la entrega en caja enviando el monto recibido en USD y las notas
     * a la RPC `rpc_confirmar_entrega_caja`.
     */
    suspend fun confirmarEntrega(
        deliveryId: String,
        recibidoUsd: Double,
        notas: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        // Keys must match the RPC parameter names exactly. With Gson's default settings, null map
        // values are dropped, so "p_notes" is sent only when notas is non-null.
        val bodyMap = mapOf(
            "p_delivery_id" to deliveryId,
            "p_received_usd" to recibidoUsd,
            "p_notes" to notas
        )
        try {
            // A missing token fails immediately without any network call, and that failure
            // bypasses the catch below.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            // Each request sends both the anon key and the user's bearer token.
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_confirmar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            // execute() blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // string() reads and closes the body. A missing body becomes "", so parseError and
            // fromJson always get a non-null string.
            val responseBody = response.body?.string() ?: ""

            // A non-2xx status returns an IOException carrying the message from parseError, and it
            // never reaches ErroresDeRed.
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_confirmar_entrega_caja"))
                )
            }

            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Rechaza la entrega en caja con un motivo, mediante la RPC
     * `rpc_rechazar_entrega_caja`.
     */
    suspend fun rechazarEntrega(
        deliveryId: String,
        motivo: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        val bodyMap = mapOf(
            "p_delivery_id" to deliveryId,
            "p_motivo" to motivo
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_rechazar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_rechazar_entrega_caja"))
                )
            }

            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Resuelve (aprueba/rechaza) un candado mediante la RPC
     * `rpc_resolver_candado`.
     */
    suspend fun resolverCandado(
        requestId: String,
        aprobar: Boolean,
        motivo: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        // "p_aprobar" decides whether the candado is approved or rejected. "p_motivo" is omitted
        // when null.
        val bodyMap = mapOf(
            "p_request_id" to requestId,
            "p_aprobar" to aprobar,
            "p_motivo" to motivo
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_resolver_candado")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_resolver_candado"))
                )
            }

            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }
}
