package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(context: Context) {

    private val sessionManager = SessionManager(context)
    private val gson = Gson()
    private val jsonMediaType: MediaType = "application/json".toMediaType()

    /**
     * A single client is shared by all calls, so OkHttp can reuse its connections between them.
     */
    private val client = OkHttpClient()

    // Resolver una discrepancia del cruce.
    suspend fun resolverDiscrepancia(
        id: String,
        tipo: String,
        resolucion: String
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val params = mapOf(
                "p_discrepancia_id" to id,
                "p_tipo" to tipo,
                "p_resolucion" to resolucion
            )
            val cuerpo = gson.toJson(params).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_resolver_discrepancia")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            // execute() blocks the calling thread until the response arrives, which is why each
            // call runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // A missing body becomes "", so parseError always gets a string to work from.
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_resolver_discrepancia")))
            } else {
                Result.success(gson.fromJson(json, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            // This covers both transport errors from execute() and parse errors from fromJson.
            // Every failure returns as Result.failure, never as a thrown exception.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Card "Mi Equipo".
    suspend fun fetchMiEquipo(): Result<MiEquipo> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // An RPC with no parameters still posts a JSON body. An empty map serializes to {}.
            val cuerpo = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_mi_equipo")))
            } else {
                Result.success(gson.fromJson(json, MiEquipo::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Marca una alerta de equipo como atendida.
    // Usa rpcCrudo y mapea el RespuestaRpc a Result: sin sesión => Result.failure;
    // fallo de red => Result.failure; 2xx => Result.success; otro estado => Result.failure(parseError).
    suspend fun marcarAlertaAtendida(
        alertaDeEquipoId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val params = mapOf<String, Any?>(
            "p_alert_id" to alertaDeEquipoId,
            "p_by_user_id" to sessionManager.getUserId()
        )
        val r = rpcCrudo("rpc_mark_device_alert_processed", params)
        when {
            // sinSesion is checked before fallo and status, so a missing session is reported with
            // its own message rather than as a network error.
            r.sinSesion -> Result.failure(IllegalStateException("Tu sesión venció. Vuelve a entrar."))
            // fallo may be a Throwable that is not an Exception. It is then wrapped as the cause
            // of a new Exception, so traducir always receives an Exception.
            r.fallo != null -> Result.failure(ErroresDeRed.traducir(r.fallo as? Exception ?: Exception(r.fallo)))
            (r.status ?: 0) in 200..299 -> Result.success(Unit)
            else -> Result.failure(IOException(parseError(r.cuerpo, "No se pudo marcar como atendida")))
        }
    }

    // Lista de clientes en falta, hasta `limite` entradas.
    suspend fun fetchClientesEnFalta(
        limite: Int = 200
    ): Result<ClientesEnFalta> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val cuerpo = gson.toJson(mapOf("p_limite" to limite)).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_equipo_clientes_en_falta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_equipo_clientes_en_falta")))
            } else {
                Result.success(gson.fromJson(json, ClientesEnFalta::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
