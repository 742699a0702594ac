package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Part 3 of 27 of the class ApiClient: its suspend calls to the backend for
// equipment lists, IMEI photo uploads and field IMEI verification.
// Members used here and declared in other parts:
//   fun traducirFallo(e: Throwable): Exception
//   private fun authUid(): String?
//   fun parseError(json: String, fallback: String): String
class ApiClient(
    private val sessionManager: SessionManager
) {

    private val gson = Gson()

    /**
     * One client is shared by every call, with the same timeout for connect, read and write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(Config.NETWORK_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(Config.NETWORK_TIMEOUT_S, TimeUnit.SECONDS)
        .writeTimeout(Config.NETWORK_TIMEOUT_S, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun fetchEquiposSinVerificar(): Result<List<EquipoSinVerificar>> = withContext(Dispatchers.IO) {
        try {
            // Without a token the call fails at once, before any network request.
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // This RPC takes no parameters, but it is still a POST with an empty JSON object as
            // its body.
            val requestBody = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_equipos_sin_verificar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()

            // execute() blocks the thread, which is why each call runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            // The body is read before the status check so parseError can use the server's message;
            // a missing body becomes an empty string.
            val json = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(json, "Error en rpc_equipos_sin_verificar"))
                )
            }

            val items = gson.fromJson(json, Array<EquipoSinVerificar>::class.java)
            Result.success(items)
        } catch (e: Exception) {
            // The try yields an array, so both branches are typed Result<Array>; the trailing map
            // turns a success into a List and passes a failure through unchanged.
            Result.failure<Array<EquipoSinVerificar>>(ErroresDeRed.traducir(e))
        }.map { it.toList() }
    }

    /**
     * Sube la foto IMEI al bucket `kyc-documents` (carpeta imei/<device_id>/)
     * y devuelve la ruta interna del objeto, no una URL.
     */
    suspend fun subirFotoImei(deviceId: String, bytes: ByteArray): Result<String> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val uid = authUid()
                ?: return@withContext Result.failure(
                    IllegalStateException("Tu sesión no es válida. Vuelve a entrar.")
                )
            // The path embeds the caller's uid and the current millis, so repeated uploads for the
            // same device get distinct names. With x-upsert false, an existing object is not
            // overwritten.
            val path = "imei/$deviceId/${uid}_${System.currentTimeMillis()}.jpg"
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/storage/v1/object/kyc-documents/$path")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .header("x-upsert", "false")
                .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(text, "No se pudo subir la foto. Revisa tu conexión."))
                )
            }
            // Returns the storage path built above, for later use as fotoPath, not a public URL.
            Result.success(path)
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    /**
     * Verifica en campo el IMEI de un equipo vía la RPC `rpc_verificar_imei_en_campo`.
     * `unSoloImei` indica que el equipo tiene un único IMEI.
     */
    suspend fun verificarImeiEnCampo(
        deviceId: String,
        imei1: String,
        imei2: String?,
        nota: String?,
        unSoloImei: Boolean,
        fotoPath: String?,
        lat: Double?,
        lng: Double?,
        captura: String
    ): Result<ResultadoVerificacionImei> = withContext(Dispatchers.IO) {
        // Default Gson drops null map entries, so null optional values are left out of the JSON
        // instead of being sent as null.
        val datosHttp = mapOf(
            "p_device_id" to deviceId, "p_imei" to imei1, "p_imei2" to imei2,
            "p_nota" to nota, "p_un_solo_imei" to unSoloImei, "p_foto_path" to fotoPath,
            "p_lat" to lat, "p_lng" to lng, "p_captura" to captura
        )
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val requestBody = gson.toJson(datosHttp).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_verificar_imei_en_campo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(json, "Error en rpc_verificar_imei_en_campo"))
                )
            }

            Result.success(gson.fromJson(json, ResultadoVerificacionImei::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
