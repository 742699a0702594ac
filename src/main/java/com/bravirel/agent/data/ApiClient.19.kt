package com.bravirel.agent.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking HTTP calls against the Supabase auth, REST and RPC endpoints, wrapped in coroutines on
 * Dispatchers.IO.
 */
class ApiClient {
    private val gson = Gson()

    private val client = OkHttpClient()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Postula a un cobrador: revisa la postulación antes de crear la cuenta de acceso,
     * sube los documentos KYC presentes y radica la ficha de postulación.
     */
    suspend fun postularCobrador(
        nombre: String,
        cedula: String,
        telefono: String,
        zona: String,
        codigoInvitacion: String,
        email: String,
        pass: String,
        pais: String,
        direccion: String?,
        contactoEmergenciaNombre: String?,
        contactoEmergenciaTelefono: String?,
        docFrente: ByteArray?,
        docReverso: ByteArray?,
        selfie: ByteArray?,
        reciboServicios: ByteArray?,
        fotoPerfil: ByteArray?
    ): Result<PostulacionRadicada> = withContext(Dispatchers.IO) {
        try {
            // Pre-validación de la postulación, antes de crear la cuenta.
            val rev = revisarPostulacion(pais, cedula.trim(), codigoInvitacion)
            // The check runs before signup so that a stopped application never creates an access
            // account.
            val decision = PostulacionLogica.decidir(rev)
            if (decision is PostulacionLogica.Decision.Detener)
                return@withContext Result.failure(IllegalStateException(decision.mensaje))

            // Cuenta de acceso.
            val signupPayload = mapOf("email" to email.trim(), "password" to pass)
            val signupRequest = Request.Builder()
                .url("${Config.SUPABASE_URL}/auth/v1/signup")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post(gson.toJson(signupPayload).toRequestBody(jsonMediaType))
                .build()
            // execute() blocks, which is why the whole function runs on Dispatchers.IO.
            val signupResponse = client.newCall(signupRequest).execute()
            val signupBody = signupResponse.body?.string() ?: ""
            if (!signupResponse.isSuccessful)
                return@withContext Result.failure(IOException(parseError(signupBody, "No se pudo crear la cuenta de acceso.")))
            val data = JsonParser.parseString(signupBody).asJsonObject
            // A successful signup with no access_token means the account waits for email
            // confirmation. Without a token the uploads and the RPC cannot be authorized, so the
            // flow stops here.
            val token = data.get("access_token")?.asString
                ?: return@withContext Result.failure(IllegalStateException("Cuenta creada pero requiere confirmacion por correo."))
            val userId = data.getAsJsonObject("user")?.get("id")?.asString
                ?: return@withContext Result.failure(IllegalStateException("No se pudo identificar la cuenta recien creada."))

            // Documentos: se suben solo los que vienen; se guarda la ruta de cada tipo.
            val paths = mutableMapOf<String, String>()
            val docs: List<Pair<String, ByteArray?>> = listOf(
                DocumentoKyc.CEDULA_FRENTE.tipo to docFrente,
                DocumentoKyc.CEDULA_REVERSO.tipo to docReverso,
                DocumentoKyc.SELFIE.tipo to selfie,
                DocumentoKyc.RECIBO.tipo to reciboServicios,
                DocumentoKyc.PERFIL.tipo to fotoPerfil
            )
            for (doc in docs) {
                // Absent documents are skipped. The first failed upload aborts the flow, and
                // nothing here removes the account or the documents already uploaded.
                val bytes = doc.second ?: continue
                val path = subirDocumentoKyc(token, userId, doc.first, bytes).getOrElse { e ->
                    return@withContext Result.failure(e)
                }
                paths[doc.first] = path
            }

            val payload = mutableMapOf<String, Any?>(
                "p_nombre" to nombre.trim(),
                "p_cedula" to cedula.trim(),
                "p_telefono" to telefono.trim(),
                "p_zona" to zona.trim(),
                "p_pais" to pais
            )
            // Blank optional fields are left out of the payload rather than sent as empty strings.
            if (!codigoInvitacion.isNullOrBlank()) payload["p_codigo_invitacion"] = codigoInvitacion.trim()
            if (!direccion.isNullOrBlank()) payload["p_direccion"] = direccion.trim()
            if (!contactoEmergenciaNombre.isNullOrBlank()) payload["p_contacto_emergencia_nombre"] = contactoEmergenciaNombre.trim()
            if (!contactoEmergenciaTelefono.isNullOrBlank()) payload["p_contacto_emergencia_telefono"] = contactoEmergenciaTelefono.trim()
            // Only documents that were actually uploaded get a URL key.
            paths[DocumentoKyc.CEDULA_FRENTE.tipo]?.let { payload["p_doc_front_url"] = it }
            paths[DocumentoKyc.CEDULA_REVERSO.tipo]?.let { payload["p_doc_back_url"] = it }
            paths[DocumentoKyc.SELFIE.tipo]?.let { payload["p_selfie_url"] = it }
            paths[DocumentoKyc.RECIBO.tipo]?.let { payload["p_utility_bill_url"] = it }
            paths[DocumentoKyc.PERFIL.tipo]?.let { payload["p_foto_perfil_url"] = it }

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_completar_postulacion_cobrador")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            // mensajeDeError receives the raw body and a parsed fallback, so it can choose the
            // more specific message.
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(
                    PostulacionLogica.mensajeDeError(
                        bodyStr,
                        parseError(bodyStr, "Error al radicar ficha de postulacion."),
                    )
                )
            )
            // A body that is not a JSON object, or has no "mensaje", falls back to the default
            // text.
            val mensaje = try {
                JsonParser.parseString(bodyStr).asJsonObject.get("mensaje")?.asString
            } catch (e: Exception) {
                null
            }
            val postulacion = PostulacionRadicada(
                mensaje = mensaje
                    ?: "Postulación radicada con tus documentos. Te avisamos cuando la revisen; hasta entonces no puedes cobrar.",
                userId = userId,
                fotoPerfilPath = paths[DocumentoKyc.PERFIL.tipo],
            )
            Result.success(postulacion)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

}
