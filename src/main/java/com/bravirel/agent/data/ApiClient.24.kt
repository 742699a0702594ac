package com.bravirel.agent.data

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val sessionManager: SessionManager) {

    private val client: OkHttpClient = OkHttpClient()
    private val gson = Gson()
    private val jsonMediaType: MediaType = "application/json".toMediaType()

    /**
     * Revisa si hay una versión más nueva de la app (rpc_app_check_update).
     * Devuelve el JSON crudo.
     */
    suspend fun consultarActualizacion(
        versionCode: Int,
        versionName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Without a token the call fails before any request is made.
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val bodyJson = gson.toJson(
                mapOf(
                    "p_app" to "asesor",
                    "p_version_code" to versionCode,
                    "p_version_name" to versionName,
                    "p_sdk" to Build.VERSION.SDK_INT
                )
            )
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_app_check_update")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(bodyJson.toRequestBody(jsonMediaType))
                .build()

            // execute() blocks the calling thread, which is why each method runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            // string() reads the whole body and closes it, so it can only be read once. A missing
            // body becomes "", which the success and error paths below both have to accept.
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Only the HTTP status goes into this error; the response body is read but not
                // parsed here.
                return@withContext Result.failure(IOException("rpc_app_check_update ${response.code}"))
            }
            Result.success(responseBody)
        } catch (e: Throwable) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Marca como leidas las alertas no leidas del asesor autenticado (rpc_marcar_alertas_leidas).
     * Devuelve cuantas se marcaron.
     */
    suspend fun marcarAlertasLeidas(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_marcar_alertas_leidas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "No se pudieron marcar las alertas")))
            }
            val json = JsonParser.parseString(responseBody).asJsonObject
            // A response without "marcadas" counts as 0. An empty or non-object body throws in
            // asJsonObject and ends up as a failure through the catch below.
            Result.success(json.get("marcadas")?.asInt ?: 0)
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    /**
     * Obtiene la ruta sugerida del día para el asesor (vía RPC rpc_mi_ruta_hoy).
     * La posición solo se envía si vienen ambas coordenadas.
     */
    suspend fun fetchRutaHoy(
        lat: Double?,
        lng: Double?
    ): Result<RutaDelDia> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val params = mutableMapOf<String, Any?>()
            // If either coordinate is null, neither is sent and the body is "{}", so the server
            // never receives half a position.
            if (lat != null && lng != null) {
                params["p_lat"] = lat
                params["p_lng"] = lng
            }

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_ruta_hoy")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(gson.toJson(params).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "No se pudo cargar tu ruta")))
            }

            val ruta = gson.fromJson(responseBody, RutaDelDia::class.java)
            // Gson returns null for an empty body, so an empty "" response still succeeds with a
            // default RutaDelDia.
            Result.success(ruta ?: RutaDelDia())
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }
}
