package com.bravirel.agent.data

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val sessionManager: SessionManager,
    private val gson: Gson,
    private val client: OkHttpClient,
    private val jsonMediaType: MediaType
) {

    /** "Cerrar sesión" del servidor: revoca ESTA sesión en Supabase. Es best-effort,
     * por eso va en un try/catch suelto y SIN reintentos. Scope "local" = solo esta sesión.
     *
     * TIMEOUT CORTO: se usa un clon del cliente con callTimeout de 8 s para que la
     * llamada no quede colgada. */
    fun cerrarSesionEnServidor(accessToken: String?) {
        // A null or blank token has nothing to revoke, so no request is sent.
        if (accessToken.isNullOrBlank()) return
        try {
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/auth/v1/logout?scope=local")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer " + accessToken)
                .post("{}".toRequestBody(jsonMediaType)).build()
            // newBuilder shares the connection pool and dispatcher with the original client; only
            // the timeout differs, and the original client keeps its own settings.
            val clonCorto = client.newBuilder()
                .callTimeout(8, TimeUnit.SECONDS)
                .build()
            // use closes the response even though its body is ignored, which frees the connection.
            clonCorto.newCall(req).execute().use { /* nada */ }
        } catch (_: Throwable) { /* best-effort: los fallos se ignoran */ }
    }

    /** Renueva access_token con el refresh_token guardado. Devuelve true si refrescó
     *  o si otro cliente ya lo había rotado.
     *
     *  SERIALIZADO: todas las renovaciones comparten el mismo cerrojo.
     *
     *  PROTECCIÓN ANTI-MAREO: solo cerramos la sesión si el rechazo es DEFINITIVO
     *  (según SesionVencida) — cualquier otro fallo NO la cierra. Y reconfirmamos que
     *  el refresh_token sea el mismo: si ya rotó, la sesión nueva es buena → no tocamos. */
    private fun renovarSesion(tokenQueFallo: String? = null): Boolean {
        synchronized(CERROJO_RENOVACION) {
            // El token ya fue rotado por otro cliente mientras esperábamos el cerrojo
            // → la sesión actual es nueva. No volver a llamar al servidor.
            val actual = sessionManager.accessToken
            // Only applies when the caller passes the rejected token. If the stored access token
            // already differs, another caller renewed it while this one waited, so it returns true
            // without a network call.
            if (tokenQueFallo != null && actual != null && actual != tokenQueFallo) return true

            // With no refresh token stored there is nothing to renew; returns false without
            // clearing anything.
            val refresh = sessionManager.refreshToken ?: return false
            return try {
                val body = gson.toJson(mapOf("refresh_token" to refresh)).toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url(Config.SUPABASE_URL + "/auth/v1/token?grant_type=refresh_token")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .post(body).build()
                val resp = client.newCall(req).execute()
                // The body can be read only once, so it is captured here; orEmpty gives "" when
                // the response has none.
                val raw = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // Gson yields null for an empty or "null" body; that counts as failure and the
                    // stored tokens stay as they were.
                    val r = gson.fromJson(raw, AuthResponse::class.java) ?: return false
                    sessionManager.updateTokens(r.accessToken, r.refreshToken)
                    true
                } else if (SesionVencida.esDefinitivo(resp.code)) {
                    // ¿Otro proceso rotó el token mientras tanto?
                    // Solo cerrar si el refresh_token sigue siendo el que falló.
                    if (sessionManager.refreshToken == refresh) {
                        sessionManager.olvidarHuella()
                        sessionManager.clearSession()
                        // Avisar que la sesión venció.
                        SesionVencida.avisar()
                    }
                    false
                } else {
                    // Fallo no definitivo: NO cerramos sesión.
                    false
                }
            } catch (_: Throwable) {
                // Network errors and malformed JSON land here and count as non-definitive, so the
                // session is kept.
                false
            }
        }
    }

    /** Mi nivel y progreso de gamificación — RPC rpc_mi_nivel(). */
    suspend fun fetchMiNivel(): Result<MiNivel> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.accessToken
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_mi_nivel")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer " + token)
                .post("{}".toRequestBody(jsonMediaType)).build()
            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(raw, "No se pudo cargar tu nivel")))
            }
            Result.success(gson.fromJson(raw, MiNivel::class.java))
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }

    /** Mi estado de agente — RPC rpc_mi_estado_agente(). Trae además la franquicia. */
    suspend fun fetchMiEstado(): Result<MiEstadoAgente> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.accessToken
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_mi_estado_agente")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer " + token)
                .post("{}".toRequestBody(jsonMediaType)).build()
            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(raw, "No se pudo leer tu estado")))
            }
            // For an empty or "null" body this is null, and setFranquicia then receives two nulls.
            val estado = gson.fromJson(raw, MiEstadoAgente::class.java)
            // Cachear el nombre y la ciudad de la franquicia en la sesión.
            sessionManager.setFranquicia(estado?.franquicia?.nombre, estado?.franquicia?.ciudad)
            Result.success(estado)
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }

    /** Mis alertas destacadas — RPC rpc_mis_alertas. */
    suspend fun fetchMisAlertas(limite: Int = 30): Result<MisAlertas> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.accessToken
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // p_limit must match the RPC's parameter name; limite is sent as given, with no range
            // check.
            val body = gson.toJson(mapOf("p_limit" to limite)).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_mis_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer " + token)
                .post(body).build()
            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(raw, "No se pudieron cargar tus alertas")))
            }
            // An empty or "null" body becomes an empty MisAlertas() instead of null.
            Result.success(gson.fromJson(raw, MisAlertas::class.java) ?: MisAlertas())
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }
}
