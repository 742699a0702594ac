package com.bravirel.agent.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file is an excerpt of the class ApiClient. It holds the upload of a cash-closing
// photo to storage and the supervisor's cash-closing call. The class members it uses
// but does not declare here:
//   fun traducirFallo(e: Throwable): Exception
//   suspend fun rpcCrudo(fn: String, payload: Any?, topeSeg: Long?): RespuestaRpc
//   private fun authUid(): String?
class ApiClient(
    private val sessionManager: SessionManager,
    private val client: OkHttpClient,
) {

    /**
     * Sube el JPG del cierre al Storage de evidencias (x-upsert: false) y devuelve
     * la ruta del objeto. La ruta lleva timestamp, así cada subida crea un objeto nuevo.
     */
    suspend fun subirFotoCierre(cual: FotoCierre, bytes: ByteArray): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // The uid is required because it forms part of the object path.
                val uid = authUid()
                    ?: return@withContext Result.failure(IllegalStateException("Tu sesión no es válida. Vuelve a entrar."))
                // The millisecond timestamp gives every upload a new path. With x-upsert set to
                // false, an existing path would be rejected instead of overwritten. The uid folder
                // keeps each user's photos apart.
                val ruta = "cierre-caja/$uid/${cual.clave}-${System.currentTimeMillis()}.jpg"
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/storage/v1/object/evidencias/$ruta")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .header("x-upsert", "false")
                    .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                    .build()
                // use closes the response on every exit, including the early return below.
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // The body is read before this check, so a failed upload's message can include
                    // the server's text as well as the status code.
                    if (!resp.isSuccessful) {
                        // This failure does not pass through traducirFallo. Its message comes only
                        // from mensajeSubida.
                        return@withContext Result.failure(
                            IOException(CajaSupervisorLogica.mensajeSubida(resp.code, body))
                        )
                    }
                    Result.success(ruta)
                }
            } catch (e: Throwable) {
                // Any thrown error, such as a network failure, ends as a failed Result instead of
                // propagating.
                Result.failure(traducirFallo(e))
            }
        }

    /**
     * Cierra la caja del supervisor para [dia] con el monto contado y las dos fotos
     * de evidencia (efectivo y planilla). Una nota vacía se envía como null.
     */
    suspend fun cerrarCajaSupervisor(
        dia: String,
        contadoUsd: Double,
        nota: String?,
        efectivo: FotoParaCierre,
        planilla: FotoParaCierre,
    ): RespuestaRpc = rpcCrudo(
        fn = "rpc_supervisor_cerrar_caja",
        payload = mapOf(
            "p_dia" to dia,
            "p_contado_usd" to contadoUsd,
            "p_foto_efectivo" to efectivo.ruta,
            "p_efectivo_tomada_at" to CajaSupervisorLogica.iso(efectivo.tomadaAt),
            "p_efectivo_lat" to efectivo.lat,
            "p_efectivo_lng" to efectivo.lng,
            "p_foto_planilla" to planilla.ruta,
            "p_planilla_tomada_at" to CajaSupervisorLogica.iso(planilla.tomadaAt),
            "p_planilla_lat" to planilla.lat,
            "p_planilla_lng" to planilla.lng,
            "p_nota" to nota?.trim()?.ifBlank { null },
        ),
        topeSeg = 40L,
    )
}
