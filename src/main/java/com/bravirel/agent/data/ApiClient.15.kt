package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps the Supabase RPC endpoints. Every call runs on Dispatchers.IO and reports failures as a
 * Result instead of throwing.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private val gson = Gson()
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json".toMediaType()

    suspend fun fetchRutaDe(
        agentId: String,
        fecha: String,
        conCartera: Boolean = false
    ): Result<RutaDeAsesor> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf(
                "p_agent_id" to agentId,
                "p_fecha" to fecha,
                "p_con_cartera" to conCartera
            )
            val result = rpcPost<RutaDeAsesor>("rpc_supervisor_ruta_de_asesor", body)
            // A failed Result is rethrown here so that it reaches ErroresDeRed.traducir. A null
            // payload becomes an IOException instead of a successful null.
            result.getOrThrow()?.let { Result.success(it) }
                ?: Result.failure(IOException("rpc_supervisor_ruta_de_asesor vacío"))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun asignarRuta(
        agentId: String,
        fecha: String,
        clientes: List<String>,
        nota: String
    ): Result<ResultadoAsignarRuta> = withContext(Dispatchers.IO) {
        try {
            val body = mapOf(
                "p_agent_id" to agentId,
                "p_fecha" to fecha,
                "p_clientes" to clientes,
                "p_nota" to nota
            )
            // A failed Result from rpcPost is returned unchanged. Only exceptions thrown inside
            // this try reach ErroresDeRed.traducir.
            rpcPost<ResultadoAsignarRuta>("rpc_supervisor_asignar_ruta", body)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun anularRutaAsignada(
        asignacionId: String,
        motivo: String
    ): Result<ResultadoAnularRuta> = withContext(Dispatchers.IO) {
        val body = mapOf(
            "p_asignacion_id" to asignacionId,
            "p_motivo" to motivo
        )
        try {
            // A missing token returns an IllegalStateException directly, so it is never translated
            // by ErroresDeRed.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val jsonBody = gson.toJson(body).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_anular_ruta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(jsonBody)
                .build()
            // execute() blocks the thread, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            // A null body becomes an empty string, so parseError still gets input and can fall
            // back to the default message.
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_supervisor_anular_ruta")))
            }
            Result.success(gson.fromJson(responseBody, ResultadoAnularRuta::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun fetchEntregasPendientes(): Result<List<EntregaPendiente>> = withContext(Dispatchers.IO) {
        // The array is turned into a list only after the request succeeded
        run<Result<Array<EntregaPendiente>>> {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@run Result.failure(IllegalStateException("No hay sesión"))
                // An empty map serializes to "{}", so the RPC is called with no parameters.
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_entregas_pendientes")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    return@run Result.failure(IOException(parseError(responseBody, "Error en rpc_entregas_pendientes")))
                }
                // Parsing into an array keeps the element type at runtime. A List target would
                // lose EntregaPendiente to generic erasure.
                Result.success(gson.fromJson(responseBody, Array<EntregaPendiente>::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }.map { it.toList() }
    }

    suspend fun fetchCandadosPendientes(): Result<List<CandadoPendiente>> = withContext(Dispatchers.IO) {
        // The array is turned into a list only after the request succeeded
        run<Result<Array<CandadoPendiente>>> {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@run Result.failure(IllegalStateException("No hay sesión"))
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_candados_pendientes")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    return@run Result.failure(IOException(parseError(responseBody, "Error en rpc_candados_pendientes")))
                }
                // The array type is used for the same reason: it keeps CandadoPendiente as the
                // element type.
                Result.success(gson.fromJson(responseBody, Array<CandadoPendiente>::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }.map { it.toList() }
    }

}
