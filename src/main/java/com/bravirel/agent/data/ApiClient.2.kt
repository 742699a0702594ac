package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP para la API REST de Supabase.
 * Usa OkHttp + Gson.
 */
class ApiClient(private val sessionManager: SessionManager) {

    private val gson = Gson()
    /**
     * This single client is shared by all calls, so every request gets these timeouts and the
     * one-retry 401 handling.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        // Si un 401 trae como token un JWT expirado, lo refrescamos y reintentamos una vez.
        .authenticator { _, response ->
            // Evita loop infinito: si el reintento también viene 401, abort.
            if (response.request.header("X-Zion-Reintento") != null) return@authenticator null
            // The token that got the 401 is handed to renovarSesion along with the request to
            // refresh.
            val tokenViejo = response.request.header("Authorization")?.removePrefix("Bearer ")
            if (renovarSesion(tokenViejo)) {
                // If the refresh reports success but no token is stored, returning null hands the
                // original 401 back to the caller.
                val nuevo = sessionManager.getAccessToken() ?: return@authenticator null
                response.request.newBuilder()
                    .header("Authorization", "Bearer $nuevo")
                    .header("X-Zion-Reintento", "1")
                    .build()
            } else null
        }
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ─────────────────────────── AUTENTICACIÓN ────────────────────────────

    /**
     * Inicia sesión con email y contraseña via Supabase Auth.
     * Luego carga el perfil del usuario en system_users.
     */
    suspend fun login(email: String, pass: String): Result<SystemUserProfile> =
        withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("email" to email, "password" to pass))
                    .toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/auth/v1/token?grant_type=password")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .post(body)
                    .build()

                val resp = client.newCall(req).execute()
                // The body can be read only once; a missing body becomes "" and parseError falls
                // back to the default message.
                val raw = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    error(parseError(raw, "Error de autenticación"))
                }

                val authData = gson.fromJson(raw, AuthResponse::class.java)
                completarSesion(authData)
            } catch (e: Throwable) {
                Result.failure(traducirFallo(e))
            }
        }

    /**
     * Entrada con huella: canjea el refresh token guardado por tokens nuevos y completa
     * el flujo normal de la sesión. Si el canje falla, olvidamos la huella y devolvemos
     * Result.failure para que el agente vuelva a entrar con su contraseña.
     */
    suspend fun loginConHuella(refreshToken: String): Result<SystemUserProfile> =
        withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("refresh_token" to refreshToken))
                    .toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/auth/v1/token?grant_type=refresh_token")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .post(body)
                    .build()
                val resp = client.newCall(req).execute()
                val raw = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // Token vencido o inválido → borrar la huella para que el agente re-ingrese con password.
                    sessionManager.olvidarHuella()
                    error("Tu acceso con huella venció. Entra con tu correo y contraseña; después la huella vuelve a funcionar.")
                }
                val authData = gson.fromJson(raw, AuthResponse::class.java)
                completarSesion(authData)
            } catch (e: Throwable) {
                Result.failure(traducirFallo(e))
            }
        }

    // Bootstrap del rol + gate de cuenta activa/autorizada. Reusado por login y loginConHuella.
    private fun completarSesion(authData: AuthResponse): Result<SystemUserProfile> = runCatching {
        // Both requests below send this fresh token directly, because the session is not saved
        // until every gate has passed.
        val startToken = authData.accessToken
        val userId = authData.user.id

        // 2. Cargar el perfil del usuario autenticado
        val profileReq = Request.Builder()
            .url(
                "${Config.SUPABASE_URL}/rest/v1/system_users" +
                "?auth_user_id=eq.$userId" +
                "&select=id,auth_user_id,email,full_name,role,agent_id,is_active"
            )
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $startToken")
            .get()
            .build()

        val profileResp = client.newCall(profileReq).execute()
        val profileRaw = profileResp.body?.string() ?: ""
        if (!profileResp.isSuccessful) {
            throw IOException(parseError(profileRaw, "No se pudo leer tu perfil de usuario"))
        }

        // The TypeToken keeps the List element type, which erasure would otherwise lose when Gson
        // parses.
        val listType = object : com.google.gson.reflect.TypeToken<List<SystemUserProfile>>() {}.type
        val profiles: List<SystemUserProfile> = gson.fromJson(profileRaw, listType)

        // The REST filter answers with a JSON array; an empty one means no system_users row
        // matches this auth user.
        if (profiles.isEmpty()) {
            error("Usuario no registrado en el sistema administrativo de Zion.")
        }

        // If several rows match, only the first one is used.
        val profile = profiles.first()
        if (!profile.isActive) {
            error("Tu cuenta se encuentra inactiva. Contacta a supervisión.")
        }

        // Gate de rol: esta app es de cobradores (asesor/supervisor); cualquier otro rol
        // se rechaza acá con un mensaje claro.
        if (profile.role != "agent" && profile.role != "supervisor") {
            error("Acceso no autorizado: esta app es de uso exclusivo para asesores y supervisores de Zion.")
        }

        // 3. Antes de dejar entrar, preguntar al backend si este usuario puede trabajar.
        val estadoReq = Request.Builder()
            .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_estado_agente")
            .header("apikey", Config.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $startToken")
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        val estadoResp = client.newCall(estadoReq).execute()
        val estadoRaw = estadoResp.body?.string() ?: ""
        if (!estadoResp.isSuccessful) {
            throw IOException(parseError(estadoRaw, "No se pudo comprobar si tu cuenta está autorizada"))
        }
        // An empty body makes Gson return null, so every access below is null-safe, and a null
        // estado lets the login through.
        val estado = gson.fromJson(estadoRaw, MiEstadoAgente::class.java)

        // Guardamos nombre y ciudad de la franquicia del agente (null si no tiene).
        // Cero query extra — viene en la misma respuesta del gate.
        sessionManager.setFranquicia(estado?.franquicia?.nombre, estado?.franquicia?.ciudad)

        // Only an explicit puedeTrabajar of false blocks entry; the backend's mensaje is shown
        // when present.
        if (estado != null && !estado.puedeTrabajar) {
            error(estado.mensaje ?: "Tu cuenta todavía no está habilitada para cobrar. Habla con tu supervisor.")
        }

        // 4. Persistir sesión localmente
        sessionManager.saveSession(
            accessToken = startToken,
            refreshToken = authData.refreshToken,
            userId = profile.id,
            email = profile.email,
            fullName = profile.fullName,
            role = profile.role,
            agentId = profile.agentId,
            authUserId = profile.authUserId
        )

        profile
    }.recoverCatching { e ->
        // Errores sin conexión salen en español con clase tipada (SinConexionException);
        // los errores armados arriba se propagan tal cual.
        throw traducirFallo(e)
    }

    // Clasificación de fallo de red realmente distinta del fallo de negocio:
    //  - IllegalStateException "no configurada" desde Config → error de build (mensaje claro).
    //  - UnknownHostException / ConnectException → sin señal (SinConexionException para diálogo).
    //  - SocketTimeoutException → también sin conexión (server colgado o red muy lenta).
    //  - Lo demás → devuelve el e original para que la UI muestre su mensaje.
    private fun traducirFallo(e: Throwable): Exception = when {
        // Config failures surface either as an initializer error or as an IllegalStateException
        // cause whose message contains "no configurada".
        e is ExceptionInInitializerError ||
            (e.cause is IllegalStateException &&
             (e.cause as IllegalStateException).message?.contains("no configurada") == true) ->
            IllegalStateException("Esta versión de la app quedó mal armada (sin conexión al servidor). Pide la última.")
        e is java.net.UnknownHostException || e is java.net.ConnectException ->
            SinConexionException("Sin conexión a internet. Revisa tus datos o el wifi.", e)
        e is java.net.SocketTimeoutException ->
            SinConexionException("El servidor tardó demasiado en responder. Vuelve a intentar.", e)
        // Other exceptions pass through unchanged, which keeps the Spanish messages from error()
        // calls intact for the UI.
        e is Exception -> e
        else -> IllegalStateException(e.message ?: "Falló algo inesperado. Vuelve a intentar.")
    }

    // ─────────────────────────── TASA DE COBRO POR PAÍS ───────────────────

    /**
     * Consulta el tipo de cambio aplicado al cobro de una cuota en la moneda indicada
     * (rpc_tasa_cobro).
     */
    suspend fun getTasaCobro(installmentId: String, currencyCode: String): Result<TasaCobroResult> =
        withContext(Dispatchers.IO) {
            try {
                // Without a stored token the call fails right away and makes no network request.
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val body = gson.toJson(mapOf(
                    "p_installment_id" to installmentId,
                    "p_currency_code" to currencyCode,
                )).toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_tasa_cobro")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val resp = client.newCall(req).execute()
                val raw = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(raw, "Error al consultar tasa")))
                }
                Result.success(gson.fromJson(raw, TasaCobroResult::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

}
