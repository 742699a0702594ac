package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient private constructor(
    private val sessionManager: SessionManager
) {
    private val gson = Gson()
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ===================================================================
    // ACTIVOS ASIGNADOS AL CELULAR
    // ===================================================================

    /**
     * Confirma la recepción de un activo llamando directamente a
     * rpc_confirmar_recepcion_activo y devuelve la respuesta ya parseada.
     */
    suspend fun confirmarRecepcionActivo(assignmentId: String): Result<RespuestaActivo> =
        withContext(Dispatchers.IO) {
            val cuerpo = mapOf("p_assignment_id" to assignmentId)
            try {
                // A missing token fails at once, before any request is built or sent.
                val token = sessionManager.accessToken
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val json = gson.toJson(cuerpo)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_confirmar_recepcion_activo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(json.toRequestBody(jsonMediaType))
                    .build()
                // execute() blocks the calling thread, which is why each call runs inside
                // withContext(Dispatchers.IO).
                val response = client.newCall(request).execute()
                // A missing body becomes an empty string, so parseError and gson always receive a
                // non-null text.
                val respuesta = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(respuesta, "Error en rpc_confirmar_recepcion_activo")))
                } else {
                    Result.success(gson.fromJson(respuesta, RespuestaActivo::class.java))
                }
            } catch (e: Exception) {
                // Network, HTTP-client and JSON parsing exceptions all end here and are converted
                // by ErroresDeRed.traducir instead of reaching the caller.
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Lista los activos asignados al usuario de la sesión. */
    suspend fun listarMisActivos(): Result<List<ActivoMio>> =
        withContext(Dispatchers.IO) {
            val rpc = rpcCrudo("rpc_mis_activos", null)
            // The error check runs before the body is read, so the list parsers only see responses
            // mensajeDeError accepted.
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.MIS_ACTIVOS)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            val lista = ActivosLogica.leerLista(rpc.cuerpo)
            // Null means the body could not be read; an empty list is still a success.
            if (lista != null) {
                Result.success(lista)
            } else {
                Result.failure(IOException("No se pudo cargar. Inténtalo de nuevo en un momento."))
            }
        }

    /** Lista los activos de un asesor leyéndolos de su expediente personal. */
    suspend fun listarActivosDeAsesor(agentId: String): Result<List<ActivoMio>> =
        withContext(Dispatchers.IO) {
            // The assets come out of the personal record, so they are parsed with
            // leerDelExpediente rather than leerLista.
            val rpc = rpcCrudo("rpc_expediente_personal", mapOf("p_agent_id" to agentId))
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.DE_UN_ASESOR)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            val lista = ActivosLogica.leerDelExpediente(rpc.cuerpo)
            if (lista != null) {
                Result.success(lista)
            } else {
                Result.failure(IOException("No se pudo cargar. Inténtalo de nuevo en un momento."))
            }
        }

    /**
     * Confirma la recepción de un activo y devuelve el mensaje del servidor,
     * o uno por defecto si la respuesta no trae ninguno.
     */
    suspend fun confirmarQueRecibi(assignmentId: String): Result<String> =
        withContext(Dispatchers.IO) {
            val rpc = rpcCrudo("rpc_confirmar_recepcion_activo", mapOf("p_assignment_id" to assignmentId))
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.CONFIRMAR)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            // Success does not depend on the server sending a message; the fixed text fills in
            // when none is found.
            Result.success(
                ActivosLogica.leerMensajeConfirmacion(rpc.cuerpo)
                    ?: "Confirmado: queda en tu expediente que lo recibiste"
            )
        }

}
