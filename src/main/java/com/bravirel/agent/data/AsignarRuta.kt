package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Asigna la ruta `fecha` de un asesor a la lista de [clientes] vía
 * `rpc_supervisor_asignar_ruta`.
 *
 * [nota] es opcional y solo se envía si no es nula. Un error HTTP sale como
 * [IOException] con el mensaje de [ApiClient.parseError]; cualquier otra excepción
 * pasa por [ErroresDeRed.traducir].
 */
suspend fun ApiClient.asignarRuta(
    agentId: String,
    fecha: String,
    clientes: List<String>,
    nota: String? = null
): Result<ResultadoAsignarRuta> = withContext(Dispatchers.IO) {
    val paramsMap = mutableMapOf<String, Any?>(
        "p_agent_id" to agentId,
        "p_fecha" to fecha,
        "p_clientes" to clientes
    )
    // p_nota is added only when nota is non-null; the other three keys are always sent.
    nota?.let { paramsMap["p_nota"] = it }
    try {
        val token = sessionManager.getAccessToken()
            ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
        val json = gson.toJson(paramsMap)
        val body = json.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_asignar_ruta")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        val response = client.newCall(request).execute()
        // A null body becomes "", so parseError always receives a string.
        val responseBody = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            Result.failure(IOException(parseError(responseBody, "Error en rpc_supervisor_asignar_ruta")))
        } else {
            // Only a 2xx status reaches here, and the body is read as a single
            // ResultadoAsignarRuta object.
            Result.success(gson.fromJson(responseBody, ResultadoAsignarRuta::class.java))
        }
    } catch (e: Exception) {
        Result.failure(ErroresDeRed.traducir(e))
    }
}
