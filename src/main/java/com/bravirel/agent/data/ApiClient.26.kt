package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val sessionManager: SessionManager) {

    private val gson = Gson()
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json".toMediaType()

    /** Avala un gasto pendiente. */
    suspend fun avalarGasto(gastoId: String, nota: String): Result<Unit> = withContext(Dispatchers.IO) {
        val params = mapOf(
            "p_id" to gastoId,
            "p_aprobar" to true,
            "p_motivo" to nota.trim(),
        )
        // Approval and rejection share this RPC; only p_aprobar differs, and the trimmed note
        // travels as p_motivo.
        resultadoDeAccion(rpcCrudo("rpc_pre_gasto_resolver", params))
    }

    /** Rechaza un gasto pendiente con el motivo indicado. */
    suspend fun rechazarGasto(gastoId: String, motivo: String): Result<Unit> = withContext(Dispatchers.IO) {
        val params = mapOf(
            "p_id" to gastoId,
            "p_aprobar" to false,
            "p_motivo" to motivo.trim(),
        )
        resultadoDeAccion(rpcCrudo("rpc_pre_gasto_resolver", params))
    }

    /**
     * Avala (o rechaza, con [avalar]=false) una solicitud de gracia, con una [nota].
     */
    suspend fun avalarGracia(solicitudId: String, avalar: Boolean, nota: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val params = mapOf(
                "p_request_id" to solicitudId,
                "p_aval" to avalar,
                "p_nota" to nota.trim(),
            )
            resultadoDeAccion(rpcCrudo("rpc_gracia_avalar", params))
        }

    /** Éxito, o el mensaje de error de la respuesta como fallo. */
    private fun resultadoDeAccion(r: RespuestaRpc): Result<Unit> {
        val error = AvalesLogica.mensajeDeError(r)
        // Failure occurs only when mensajeDeError returns a message; otherwise the action counts
        // as done.
        return if (error != null) Result.failure(IOException(error)) else Result.success(Unit)
    }

    /** Descarga el soporte de una gracia guardado en [guardado]. */
    suspend fun descargarSoporteGracia(guardado: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/storage/v1/object/$guardado")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                val json = response.body?.string().orEmpty()
                return@withContext Result.failure(IOException(parseError(json, "Error al descargar el soporte")))
            }
            // An empty response body still counts as success and yields a zero-length array, so
            // callers must handle an empty file.
            Result.success(response.body?.bytes() ?: ByteArray(0))
        } catch (e: Exception) {
            // Any exception thrown in the block, including a failed read, is converted here, so it
            // never propagates.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** Cierre de caja del supervisor. */
    suspend fun fetchMiCierreSupervisor(): Result<MiCierreSupervisor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // A parameterless RPC still posts an empty JSON object as its body.
            val body = gson.toJson(emptyMap<String, Any>())
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_mi_cierre_de_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            // The body is read before the status check so that the error JSON can feed parseError;
            // it can only be read once.
            val json = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(json, "Error en rpc_supervisor_mi_cierre_de_caja")))
            }
            Result.success(gson.fromJson(json, MiCierreSupervisor::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
