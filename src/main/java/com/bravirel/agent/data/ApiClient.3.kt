package com.bravirel.agent.data

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val sessionManager: SessionManager) {

    private val gson = Gson()
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun getSaldoACobrar(installmentId: String): Result<SaldoACobrar> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val payload = mapOf("p_installment_id" to installmentId)
            val jsonBody = gson.toJson(payload)
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_saldo_a_cobrar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            // The body is read even on error so parseError can pull the server message from it. A
            // missing body becomes "".
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(bodyStr, SaldoACobrar::class.java))
            } else {
                Result.failure(IOException(parseError(bodyStr, "Error al consultar la deuda")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun getReciboPago(paymentId: String): Result<ReciboPagoResult> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val payload = mapOf("p_payment_id" to paymentId)
            val jsonBody = gson.toJson(payload)
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_recibo_pago")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // Gson returns null for an empty body, so that case becomes an explicit failure
                // instead of a null success.
                val result = gson.fromJson(bodyStr, ReciboPagoResult::class.java)
                    ?: return@withContext Result.failure(IOException("El servidor no devolvio el recibo"))
                Result.success(result)
            } else {
                Result.failure(IOException(parseError(bodyStr, "Error al generar recibo")))
            }
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    /**
     * Reified so T::class.java can be handed to Gson. It is neither suspend nor
     * dispatcher-switching, so execute() blocks the calling thread and callers must already be off
     * the main thread.
     */
    private inline fun <reified T> rpcSupervisor(fn: String, payload: Any?): Result<T> {
        return try {
            val accessToken = sessionManager.getAccessToken()
                ?: return Result.failure(IllegalStateException("No hay sesión"))
            // A null payload is sent as the empty JSON object "{}".
            val jsonBody = gson.toJson(payload ?: emptyMap<String, Any?>())
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/$fn")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, T::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en $fn")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun rpcCrudo(
        fn: String,
        payload: Any?,
        topeSeg: Long? = null
    ): RespuestaRpc = withContext(Dispatchers.IO) {
        // Checked outside the try so a missing token is reported as exceptionSesion rather than as
        // a generic fallo.
        val accessToken = sessionManager.getAccessToken()
            ?: return@withContext RespuestaRpc(exceptionSesion = true)
        try {
            // A non-null topeSeg derives a client that shares the base client's pool but caps the
            // whole call. For example, topeSeg = 15 stops connect, send and read together after 15
            // seconds. A null value keeps the default client.
            val cliente = if (topeSeg != null)
                client.newBuilder().callTimeout(topeSeg, TimeUnit.SECONDS).build()
            else client
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/$fn")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(gson.toJson(payload ?: emptyMap<String, Any?>()).toRequestBody(jsonMediaType))
                .build()
            // use closes the response once code and body are read. Non-2xx codes are returned as
            // they are, for the caller to interpret.
            cliente.newCall(request).execute().use { response ->
                RespuestaRpc(httpCode = response.code, body = response.body?.string() ?: "")
            }
        } catch (e: Throwable) {
            RespuestaRpc(fallo = e)
        }
    }

    // Reads the "sub" claim from the payload segment of the access token (JWT).
    private fun authUid(): String? {
        // A malformed token or a missing claim yields null instead of throwing.
        return try {
            val jwt = sessionManager.getAccessToken() ?: return null
            // A JWT is header.payload.signature. Only the payload segment is read, so two parts
            // are enough.
            val partes = jwt.split(".")
            if (partes.size < 2) return null
            // JWT segments are base64url without padding, hence these flags.
            val payload = String(
                Base64.decode(partes[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            JsonParser.parseString(payload).asJsonObject.get("sub")?.asString
        } catch (e: Throwable) { null }
    }
}
