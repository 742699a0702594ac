package com.bravirel.agent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Aval de un gasto pendiente vía `rpc_pre_gasto_avalar`. La [nota] se envía
 * recortada y solo si no está en blanco.
 */
suspend fun ApiClient.avalarGasto(gastoId: String, nota: String?): Result<Unit> = withContext(Dispatchers.IO) {
    val params = mutableMapOf<String, Any?>("p_id" to gastoId)
    // An empty or whitespace-only note omits p_nota; any other note is sent trimmed.
    if (!nota.isNullOrBlank()) params["p_nota"] = nota.trim()
    resultadoDeAccion(rpcCrudo("rpc_pre_gasto_avalar", params))
}
