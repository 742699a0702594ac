package com.bravirel.agent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Consulta el RPC `rpc_postulacion_revisar` con país + cédula (+ código de invitación opcional).
 *
 * NO requiere token. Devuelve `null` ante fallos de red, respuestas no exitosas o cuerpos
 * ilegibles; la decisión la toma el RPC, este helper solo la lee.
 *
 * SERIALIZACIÓN: usa un Gson que SÍ serializa los nulls, para mandar
 * `p_codigo_invitacion: null` explícito cuando no hay código; por eso el request se arma a mano.
 */
suspend fun ApiClient.revisarPostulacion(
    pais: String,
    cedula: String,
    codigoInvitacion: String?
): RevisionPostulacion? = withContext(Dispatchers.IO) {
    // A blank code such as "  " becomes null, so it is sent as an explicit null, the same as no
    // code at all.
    val params = mapOf<String, Any?>(
        "p_pais" to pais,
        "p_cedula" to cedula,
        "p_codigo_invitacion" to codigoInvitacion?.ifBlank { null }
    )
    // Request failures and body failures are caught separately, but both yield null. Callers
    // cannot tell them apart.
    val response = try {
        val request = okhttp3.Request.Builder()
            .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_postulacion_revisar")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .post(com.google.gson.GsonBuilder().serializeNulls().create().toJson(params).toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute()
    } catch (t: Throwable) {
        return@withContext null // sin red / timeout
    }
    try {
        // use closes the response on every path. A non-2xx status yields null without reading the
        // body.
        response.use { if (it.isSuccessful) PostulacionLogica.leerRevision(it.body?.string()) else null }
    } catch (t: Throwable) {
        null // cuerpo ilegible
    }
}
