package com.bravirel.agent.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val sessionManager: SessionManager) {

    private val gson: Gson = Gson()
    private val client: OkHttpClient = OkHttpClient()
    private val jsonMediaType: MediaType = "application/json".toMediaType()

    // ─────────────────────────────────────────────────────────────────────
    //  Registrar visita — vía RPC `rpc_registrar_visita`. El GPS es
    //  opcional: solo se envía si llegan lat y lng. `nota` y
    //  `promesaFecha` solo se envían si no están vacías.
    // ─────────────────────────────────────────────────────────────────────
    suspend fun registrarVisita(
        clientId: String,
        resultado: String,
        nota: String?,
        promesaFecha: String?,
        lat: Double?,
        lng: Double?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A missing token ends the call here, before any request is built or sent.
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val body = mutableMapOf<String, Any>(
                "p_client_id" to clientId,
                "p_resultado" to resultado
            )
            if (!nota.isNullOrBlank()) body["p_nota"] = nota.trim()
            if (!promesaFecha.isNullOrBlank()) body["p_promesa_fecha"] = promesaFecha
            // GPS opcional: solo se manda si ambos vienen.
            if (lat != null && lng != null) {
                body["p_lat"] = lat
                body["p_lng"] = lng
            }

            val url = "${Config.SUPABASE_URL}/rest/v1/rpc/rpc_registrar_visita"
            val req = Request.Builder()
                .url(url)
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(body).toRequestBody(jsonMediaType))
                .build()

            // execute() blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO.
            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful)
                return@withContext Result.failure(
                    IOException(parseError(raw, "No se pudo registrar la visita"))
                )
            // An empty or non-object body throws here and lands in the catch below, not in the
            // default message.
            val obj = JsonParser.parseString(raw).asJsonObject
            // If "mensaje" is absent, the fixed confirmation text is returned instead.
            Result.success(obj.get("mensaje")?.asString ?: "Visita registrada.")
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Mis cobros de hoy — vía RPC `rpc_mis_cobros_hoy`.
    // ─────────────────────────────────────────────────────────────────────
    suspend fun fetchCobrosHoy(): Result<CobrosDelDia> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val url = "${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_cobros_hoy"
            val req = Request.Builder()
                .url(url)
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonMediaType))
                .build()

            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful)
                return@withContext Result.failure(
                    IOException(parseError(raw, "No se pudieron cargar tus cobros"))
                )
            // Gson returns null for an empty body, so an empty reply yields a default
            // CobrosDelDia().
            Result.success(gson.fromJson(raw, CobrosDelDia::class.java) ?: CobrosDelDia())
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // Traduce el cuerpo de error del servidor a un mensaje legible para el usuario.
    private fun parseError(raw: String, fallback: String): String {
        // Any body that is not a JSON object, including an empty one, ends in the catch and
        // returns the fallback.
        return try {
            val obj = JsonParser.parseString(raw).asJsonObject
            // "error_code" wins over "code"; if both are missing, "" matches no branch and the
            // message chain decides.
            val code = (obj.get("error_code") ?: obj.get("code"))?.asString ?: ""
            val friendly = when {
                code.contains("invalid_credentials") -> "Correo o contraseña incorrectos."
                code.contains("email_not_confirmed") -> "Tu correo no está confirmado. Avísale a tu supervisor."
                code.contains("user_already_exists") -> "Ya existe una cuenta con ese correo."
                code.contains("weak_password") -> "La contraseña es muy corta: usa al menos 10 caracteres."
                code.contains("over_request_rate_limit") ||
                    code.contains("over_email_send_rate_limit") ->
                    "Demasiados intentos seguidos. Espera un minuto y vuelve a intentar."
                // Database and REST codes are compared exactly, while auth codes only need to
                // appear inside the code.
                code == "PGRST202" -> "Al servidor le falta una actualización. Avísale a la oficina."
                code == "42501" -> "Tu cuenta no tiene permiso para esto."
                code.contains("PGRST301") || code.contains("bad_jwt") ->
                    "Tu sesión vencio. Vuelve a entrar con tu correo y contraseña."
                code == "23505" -> "Ese dato ya está registrado."
                else -> null
            }
            // Red de seguridad: si el cuerpo menciona un JWT expirado, se avisa de la sesión
            // vencida por encima de cualquier otro mensaje.
            if (raw.contains("JWT expired", ignoreCase = true) ||
                raw.contains("token is expired", ignoreCase = true)) {
                "Tu sesión vencio. Vuelve a entrar con tu correo y contraseña."
            } else {
                // A matched code comes first, then the server's own text fields in this order, and
                // the fallback only when all are absent.
                friendly
                    ?: obj.get("message")?.asString
                    ?: obj.get("msg")?.asString
                    ?: obj.get("error_description")?.asString
                    ?: obj.get("hint")?.asString
                    ?: fallback
            }
        } catch (e: Exception) {
            fallback
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Pendientes de aval — vía RPC `rpc_equipo_pendientes_de_aval`.
    // ─────────────────────────────────────────────────────────────────────
    suspend fun fetchPorAvalar(limite: Int = 100, soloContar: Boolean = false): Result<PendientesDeAval> =
        withContext(Dispatchers.IO) {
            val rpc = rpcCrudo(
                "rpc_equipo_pendientes_de_aval",
                mapOf("p_limite" to limite, "p_solo_contar" to soloContar)
            )
            val error = AvalesLogica.mensajeDeError(rpc)
            // The error is checked first, so a failed call never reaches the parser.
            if (error != null) return@withContext Result.failure(IOException(error))
            try {
                // An empty body gives a default PendientesDeAval() rather than a failure.
                Result.success(gson.fromJson(rpc.cuerpo, PendientesDeAval::class.java) ?: PendientesDeAval())
            } catch (e: Exception) {
                Result.failure(IOException("No se pudo completar. Inténtalo de nuevo en un momento."))
            }
        }

}
