/*
 * Wraps the Supabase auth, REST RPC and Storage endpoints used by the collector app, turning each
 * blocking OkHttp call into a suspend function that runs on Dispatchers.IO. Each call reports its
 * outcome as a Result, or as a raw RespuestaRpc for rpcCrudo and the methods built on it.
 * Authenticated calls take the access token from the shared SessionManager, or from a parameter
 * during sign-up, and send it as a Bearer header next to the anon apikey. A 401 reaches the
 * client's authenticator, which renews the tokens once under a process-wide lock through
 * renovarSesion and then replays the request. loginConHuella hands its token response to
 * completarSesion, which checks the profile, role and server gate before anything is persisted.
 * Error bodies become Spanish user messages in parseError, and thrown exceptions pass through
 * traducirFallo or ErroresDeRed.traducir before they become failures.
 */
package com.bravirel.agent.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.bravirel.agent.ui.alerts.VistaPreviaPago
import com.bravirel.agent.ui.alerts.VistaPreviaPagoTexto
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cerrojo que serializa las renovaciones de token: a lo sumo una renovacion a la
 * vez por proceso.
 */
private val CERROJO_RENOVACION = Any()

/**
 * Cliente HTTP para la API REST de Supabase.
 * Usa OkHttp + Gson.
 */
class ApiClient(internal val sessionManager: SessionManager) {

    // One Gson instance with default settings builds and reads the JSON bodies in this class. By
    // default Gson leaves out map entries whose value is null, so a payload such as mapOf("p_nota"
    // to null) reaches the server with no p_nota key at all, not with a JSON null. Several
    // optional parameters below depend on this.
    internal val gson = Gson()
    // Shared OkHttpClient. These timeouts apply per phase (15 s to connect, 20 s between reads or
    // writes), not to the whole call. rpcCrudo and cerrarSesionEnServidor therefore clone it with
    // a callTimeout when they need a hard overall cap. The authenticator runs on any 401 response,
    // whatever its body says.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        // Si un 401 trae como token un JWT expirado, lo refrescamos y reintentamos una vez.
        .authenticator { _, response ->
            // Evita loop infinito: si el reintento también viene 401, abort.
            if (response.request.header("X-Zion-Reintento") != null) return@authenticator null
            // Recovers the token that the failed request carried, so renovarSesion can tell
            // whether another caller has already rotated it. The value is null when the request
            // had no Authorization header.
            val tokenViejo = response.request.header("Authorization")?.removePrefix("Bearer ")
            // renovarSesion blocks this OkHttp thread on the shared lock. It returns true either
            // after a successful renewal or, with no network call, when the stored token already
            // differs from the one that failed.
            if (renovarSesion(tokenViejo)) {
                // Reads the token that renovarSesion saved through updateTokens. If the session
                // was cleared in the meantime there is nothing to retry with, so returning null
                // hands the original 401 back to the caller.
                val nuevo = sessionManager.getAccessToken() ?: return@authenticator null
                // The replayed request carries the marker header checked above. A second 401 on it
                // therefore ends the chain instead of starting another renewal, which limits each
                // request to one retry.
                response.request.newBuilder()
                    .header("Authorization", "Bearer $nuevo")
                    .header("X-Zion-Reintento", "1")
                    .build()
            } else null
        }
        .build()

    // UTF-8 JSON media type reused for every RPC and auth body in this class. The photo and
    // document uploads use image/jpeg instead.
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ─────────────────────────── AUTENTICACIÓN ────────────────────────────


    /**
     * Entrada con huella: canjea el refresh token guardado por tokens nuevos y completa
     * el flujo normal de la sesión. Si el canje se rechaza de forma definitiva, olvidamos la huella y devolvemos
     * Result.failure para que el agente vuelva a entrar con su contraseña.
     */
    suspend fun loginConHuella(refreshToken: String): Result<SystemUserProfile> =
        withContext(Dispatchers.IO) {
            // Any throwable raised below, including the error() calls, ends in the catch and comes
            // back as a failed Result, so callers do not need their own try.
            try {
                // The refresh token saved for biometric sign-in is the only body field. The
                // request has no Authorization header, because the refresh token itself is the
                // credential.
                val body = gson.toJson(mapOf("refresh_token" to refreshToken))
                    .toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/auth/v1/token?grant_type=refresh_token")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .post(body)
                    .build()
                // execute() blocks until the response arrives. This is why the whole body runs
                // inside withContext(Dispatchers.IO) and not on the caller's dispatcher.
                val resp = client.newCall(req).execute()
                // The body can be read once. A missing body becomes an empty string, which
                // parseError cannot read as JSON, so it falls back to the default text.
                val raw = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // Only a status that SesionVencida classifies as definitive erases the
                    // fingerprint. Other HTTP errors become an IOException with parseError's text,
                    // and the stored refresh token is kept, so a later fingerprint attempt can
                    // still work.
                    if (!SesionVencida.esDefinitivo(resp.code)) {
                        throw IOException(parseError(raw, "No se pudo entrar con la huella. Vuelve a intentar."))
                    }
                    // Token vencido o inválido → borrar la huella para que el agente re-ingrese con password.
                    sessionManager.olvidarHuella()
                    // error() throws IllegalStateException. traducirFallo returns that exception
                    // unchanged because it has no matching cause, so this exact Spanish text is
                    // what the user sees.
                    error("Tu acceso con huella venció. Entra con tu correo y contraseña; después la huella vuelve a funcionar.")
                }
                // Gson maps the token response onto AuthResponse. completarSesion then uses its
                // access token and user id for the profile lookup and the gate.
                val authData = gson.fromJson(raw, AuthResponse::class.java)
                // completarSesion already returns a Result and does not throw, so its failures
                // pass straight through without reaching the catch below.
                completarSesion(authData)
            } catch (e: Throwable) {
                // Catching Throwable also covers Errors such as ExceptionInInitializerError, which
                // traducirFallo reports as a badly built app instead of letting it crash the
                // caller.
                Result.failure(traducirFallo(e))
            }
        }

    // Bootstrap del rol + gate de cuenta activa/autorizada. Reusado por login y loginConHuella.
    internal fun completarSesion(authData: AuthResponse): Result<SystemUserProfile> = runCatching {
        // The fresh access token authorizes the profile and gate requests but is persisted only at
        // the end. A user rejected by any check below therefore leaves no session saved.
        val startToken = authData.accessToken
        // The auth user id is matched against system_users.auth_user_id through the PostgREST eq
        // filter in the query string.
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

        // completarSesion does not switch dispatcher itself, so this blocking call needs its
        // caller to be off the main thread already, as loginConHuella is inside
        // withContext(Dispatchers.IO).
        val profileResp = client.newCall(profileReq).execute()
        val profileRaw = profileResp.body?.string() ?: ""
        // A non-2xx profile response is thrown as an IOException, so runCatching captures it and
        // recoverCatching passes it through traducirFallo with its message intact.
        if (!profileResp.isSuccessful) {
            throw IOException(parseError(profileRaw, "No se pudo leer tu perfil de usuario"))
        }

        // PostgREST answers a filtered select with a JSON array even when one row matches. The
        // body is therefore read as a list through a TypeToken, which keeps the element type that
        // a plain class literal would lose.
        val listType = object : TypeToken<List<SystemUserProfile>>() {}.type
        val profiles: List<SystemUserProfile> = gson.fromJson(profileRaw, listType)

        // No row for this auth user means the account exists in auth but has no entry in the
        // administrative users table, so login stops here.
        if (profiles.isEmpty()) {
            error("Usuario no registrado en el sistema administrativo de Zion.")
        }

        // When several rows match, the first one is used. The query sets no order, so which row
        // comes first is up to the server.
        val profile = profiles.first()
        // Inactive accounts stop here, before the role check and before the gate request is sent.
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
        // The gate RPC is called with an empty JSON object. Its answer carries both the permission
        // flag and the franchise data that is stored just below.
        val estadoResp = client.newCall(estadoReq).execute()
        val estadoRaw = estadoResp.body?.string() ?: ""
        if (!estadoResp.isSuccessful) {
            throw IOException(parseError(estadoRaw, "No se pudo comprobar si tu cuenta está autorizada"))
        }
        // Gson returns null for an empty body. The null-safe calls that follow then store a null
        // franchise, and the permission check is skipped because it requires a non-null estado.
        val estado = gson.fromJson(estadoRaw, MiEstadoAgente::class.java)

        // Guardamos nombre y ciudad de la franquicia del agente (null si no tiene).
        // Cero query extra — viene en la misma respuesta del gate.
        sessionManager.setFranquicia(estado?.franquicia?.nombre, estado?.franquicia?.ciudad)

        // The server's own message is shown when present. Otherwise a default text asks the user
        // to talk to their supervisor. Either way the session is not saved.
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

        // The profile is the success value. Any exception thrown above is captured by runCatching,
        // and recoverCatching rethrows it through traducirFallo, so the final failure holds the
        // translated exception.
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
    internal fun traducirFallo(e: Throwable): Exception = when {
        // Matches either a failed static initializer or an exception whose direct cause is an
        // IllegalStateException mentioning "no configurada". Only the immediate cause is
        // inspected; deeper causes are not.
        e is ExceptionInInitializerError ||
            (e.cause is IllegalStateException &&
             (e.cause as IllegalStateException).message?.contains("no configurada") == true) ->
            IllegalStateException("Esta versión de la app quedó mal armada (sin conexión al servidor). Pide la última.")
        // Host lookup failures and refused connections both map to SinConexionException, which the
        // UI can show as a no-connection dialog. The original exception is kept as the cause.
        e is java.net.UnknownHostException || e is java.net.ConnectException ->
            SinConexionException("Sin conexión a internet. Revisa tus datos o el wifi.", e)
        // A timeout gets its own wording but the same SinConexionException type, so code that
        // checks the type treats a hung server like a missing signal.
        e is java.net.SocketTimeoutException ->
            SinConexionException("El servidor tardó demasiado en responder. Vuelve a intentar.", e)
        // Other Exceptions, including the IOExceptions built from parseError messages, are
        // returned as they are. Only non-Exception throwables reach the last branch, where they
        // are rewrapped with their own message or a generic one.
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
            // This catch takes Exception only, and failures go through ErroresDeRed.traducir
            // rather than traducirFallo. An Error thrown inside is therefore not turned into a
            // Result and leaves withContext as an exception.
            try {
                // Without a session the method returns a failure at once. return@withContext
                // leaves the try without passing through the catch, so this message is not
                // translated.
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
                // An HTTP error becomes an IOException carrying parseError's text, with "Error al
                // consultar tasa" when the body has no code or message it recognizes.
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(raw, "Error al consultar tasa")))
                }
                // The 2xx body is mapped straight onto TasaCobroResult. Its content is not checked
                // here.
                Result.success(gson.fromJson(raw, TasaCobroResult::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }


    // Fetches the amount still owed on one installment through rpc_saldo_a_cobrar. The installment
    // id is the only argument sent.
    suspend fun getSaldoACobrar(installmentId: String): Result<SaldoACobrar> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val payload = mapOf("p_installment_id" to installmentId)
            val jsonBody = gson.toJson(payload)
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_saldo_a_cobrar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            // Success is decided by the 2xx status alone. A body holding an error field is still
            // decoded as SaldoACobrar.
            if (response.isSuccessful) {
                Result.success(gson.fromJson(bodyStr, SaldoACobrar::class.java))
            } else {
                Result.failure(IOException(parseError(bodyStr, "Error al consultar la deuda")))
            }
        } catch (e: Exception) {
            // Only Exceptions reach this catch. The early no-session return above produces its own
            // failure without going through it.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Builds the receipt for one payment through rpc_recibo_pago. Unlike its neighbours it catches
    // Throwable and uses traducirFallo, so configuration errors show the badly-built-app message
    // instead of propagating.
    suspend fun getReciboPago(paymentId: String): Result<ReciboPagoResult> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val payload = mapOf("p_payment_id" to paymentId)
            val jsonBody = gson.toJson(payload)
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_recibo_pago")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // An empty success body parses to null and becomes an explicit "no receipt"
                // failure, so callers get a non-null ReciboPagoResult on success.
                val result = gson.fromJson(bodyStr, ReciboPagoResult::class.java)
                    ?: return@withContext Result.failure(IOException("El servidor no devolvio el recibo"))
                Result.success(result)
            } else {
                Result.failure(IOException(parseError(bodyStr, "Error al generar recibo")))
            }
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // Shared RPC helper. Being inline with a reified T makes T::class.java available at runtime. T
    // should be a non-generic class, because a class literal carries no type arguments. It is not
    // suspend and does not switch dispatcher, so callers run it inside
    // withContext(Dispatchers.IO).
    private inline fun <reified T> rpcSupervisor(fn: String, payload: Any?): Result<T> {
        return try {
            val accessToken = sessionManager.getAccessToken()
                ?: return Result.failure(IllegalStateException("No hay sesión"))
            // A null payload is replaced by an empty map, so the request body is "{}" rather than
            // "null".
            val jsonBody = gson.toJson(payload ?: emptyMap<String, Any?>())
            val requestBody = jsonBody.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/$fn")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // Decodes the 2xx body into T. An empty body gives a null value wrapped in a
                // success, which fetchRutaDe checks for.
                Result.success(gson.fromJson(body, T::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en $fn")))
            }
        } catch (e: Exception) {
            // Only thrown Exceptions reach this catch. The no-session case above returns its own
            // failure without translation.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Lower-level RPC call that reports raw facts instead of a Result: sinSesion when there is no
    // token, fallo for a thrown error, and otherwise the HTTP status and body text with no success
    // check. Callers such as marcarAlertaAtendida, listarMisActivos, fetchPorAvalar and
    // resultadoDeAccion decide what counts as an error.
    suspend fun rpcCrudo(
        fn: String,
        payload: Any?,
        topeSeg: Long? = null
    ): RespuestaRpc = withContext(Dispatchers.IO) {
        // Checked outside the try so a missing token is reported as sinSesion rather than as
        // a generic fallo.
        val accessToken = sessionManager.getAccessToken()
            ?: return@withContext RespuestaRpc(sinSesion = true)
        // The token check sits before this try, so a missing session cannot be mistaken for a
        // thrown failure.
        try {
            // topeSeg adds a callTimeout covering the whole call, from connect to the end of the
            // body. newBuilder() keeps the original client's settings, authenticator and
            // connection pool, so only the deadline changes. Example: topeSeg = 40 gives
            // cerrarCajaSupervisor a 40-second cap.
            val cliente = if (topeSeg != null)
                client.newBuilder().callTimeout(topeSeg, TimeUnit.SECONDS).build()
            else client
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/$fn")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(gson.toJson(payload ?: emptyMap<String, Any?>()).toRequestBody(jsonMediaType))
                .build()
            // use closes the response once the body has been read. A 500 answer still produces
            // status 500 and its body, not a fallo.
            cliente.newCall(request).execute().use { response ->
                RespuestaRpc(status = response.code, cuerpo = response.body?.string() ?: "")
            }
        } catch (e: Throwable) {
            // Catching Throwable here returns even Errors as data in fallo. Callers decide how to
            // translate them.
            RespuestaRpc(fallo = e)
        }
    }

    // Reads the "sub" claim from the payload segment of the access token (JWT).
    private fun authUid(): String? {
        // A decoding or JSON failure yields null, which subirFotoImei and subirFotoCierre report
        // as an invalid session before they upload anything.
        return try {
            val jwt = sessionManager.getAccessToken() ?: return null
            // A JWT has three dot-separated parts and the claims sit in the second one, so a token
            // with fewer than two parts cannot be read and gives null.
            val partes = jwt.split(".")
            if (partes.size < 2) return null
            // JWT parts use the URL-safe base64 alphabet without padding, hence the three flags.
            // android.util.Base64 throws IllegalArgumentException on malformed input, which the
            // catch absorbs.
            val payload = String(
                Base64.decode(partes[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            // Only the payload is decoded. A payload without a sub claim gives null, and a payload
            // that is not a JSON object throws and ends in the catch.
            JsonParser.parseString(payload).asJsonObject.get("sub")?.asString
        } catch (e: Throwable) { null }
    }

    // Lists the devices still awaiting IMEI verification. The body is decoded as an array, because
    // a class literal for List would lose the element type. The try yields a Result<Array>, and
    // map turns a success into a List while leaving a failure unchanged.
    suspend fun fetchEquiposSinVerificar(): Result<List<EquipoSinVerificar>> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // An empty map serializes to "{}", which gives the RPC a JSON object with no
            // arguments.
            val requestBody = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_equipos_sin_verificar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(json, "Error en rpc_equipos_sin_verificar"))
                )
            }

            val items = gson.fromJson(json, Array<EquipoSinVerificar>::class.java)
            Result.success(items)
        } catch (e: Exception) {
            // The explicit type argument makes this failure a Result<Array<EquipoSinVerificar>>,
            // matching the success branch, so the map after the try applies to both branches.
            Result.failure<Array<EquipoSinVerificar>>(ErroresDeRed.traducir(e))
        }.map { it.toList() }
    }

    /**
     * Sube la foto IMEI al bucket `kyc-documents` (carpeta imei/<device_id>/)
     * y devuelve la ruta interna del objeto, no una URL.
     */
    suspend fun subirFotoImei(deviceId: String, bytes: ByteArray): Result<String> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // The auth uid taken from the token's sub claim is part of the file name. A token that
            // cannot be decoded therefore stops the upload before any network call.
            val uid = authUid()
                ?: return@withContext Result.failure(
                    IllegalStateException("Tu sesión no es válida. Vuelve a entrar.")
                )
            // Example: deviceId "d1", uid "u9" and currentTimeMillis 123 give imei/d1/u9_123.jpg.
            // The timestamp keeps repeated photos of one device from sharing a path, which matters
            // because x-upsert is false and the upload does not overwrite.
            val path = "imei/$deviceId/${uid}_${System.currentTimeMillis()}.jpg"
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/storage/v1/object/kyc-documents/$path")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .header("x-upsert", "false")
                .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val text = response.body?.string() ?: ""
            // A failed upload returns parseError's text with a connection hint as fallback. On
            // success the method returns the object path built above; nothing is read from the
            // response body.
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(text, "No se pudo subir la foto. Revisa tu conexión."))
                )
            }
            Result.success(path)
        } catch (e: Throwable) {
            // Catches Throwable and uses traducirFallo, so an exception from authUid or from
            // building the request ends up as a failure like a network one.
            Result.failure(traducirFallo(e))
        }
    }

    /**
     * Verifica en campo el IMEI de un equipo vía la RPC `rpc_verificar_imei_en_campo`.
     * `unSoloImei` indica que el equipo tiene un único IMEI.
     */
    suspend fun verificarImeiEnCampo(
        deviceId: String,
        imei1: String,
        imei2: String?,
        nota: String?,
        unSoloImei: Boolean,
        fotoPath: String?,
        lat: Double?,
        lng: Double?,
        captura: String
    ): Result<ResultadoVerificacionImei> = withContext(Dispatchers.IO) {
        // The payload is built before the try. Entries whose value is null, such as imei2, nota,
        // fotoPath or the coordinates, are dropped by Gson's default settings, so the server sees
        // those keys as absent rather than null.
        val datosHttp = mapOf(
            "p_device_id" to deviceId, "p_imei" to imei1, "p_imei2" to imei2,
            "p_nota" to nota, "p_un_solo_imei" to unSoloImei, "p_foto_path" to fotoPath,
            "p_lat" to lat, "p_lng" to lng, "p_captura" to captura
        )
        try {
            // Missing session returns before any request. The payload built above is simply
            // discarded.
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val requestBody = gson.toJson(datosHttp).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_verificar_imei_en_campo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody)
                .build()

            // Blocking call on the IO dispatcher. A 401 here goes through the client's
            // authenticator before the status is checked.
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(json, "Error en rpc_verificar_imei_en_campo"))
                )
            }

            // The 2xx body is decoded straight into ResultadoVerificacionImei, with no check of
            // its fields.
            Result.success(gson.fromJson(json, ResultadoVerificacionImei::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /**
     * RPC rpc_escalera_cliente. Sin sesión o con respuesta no exitosa devuelve un fallo;
     * las demás excepciones pasan por [ErroresDeRed.traducir].
     */
    suspend fun fetchEscalera(clientId: String): Result<EscaleraCliente> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // The client id is the single argument sent to rpc_escalera_cliente.
            val body = gson.toJson(mapOf("p_client_id" to clientId))
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_escalera_cliente")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            val response = client.newCall(request).execute()
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_escalera_cliente")))
            }
            // The 2xx body is decoded into EscaleraCliente as it comes. Its shape is not validated
            // here.
            Result.success(gson.fromJson(txt, EscaleraCliente::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** RPC rpc_registrar_aviso_mora: registra un aviso de mora para el cliente, con nota y posición opcional. */
    suspend fun registrarAvisoMora(
        clientId: String, nota: String, lat: Double?, lng: Double?
    ): Result<ResultadoGestion> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // lat and lng are nullable. When they are missing, Gson drops the keys, so a notice
            // without a location sends only p_client_id and p_nota.
            val body = gson.toJson(mapOf(
                "p_client_id" to clientId, "p_nota" to nota, "p_lat" to lat, "p_lng" to lng
            )).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_registrar_aviso_mora")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            val response = client.newCall(request).execute()
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_registrar_aviso_mora")))
            }
            // A 2xx answer is read as ResultadoGestion, the same result type that solicitarCandado
            // uses.
            Result.success(gson.fromJson(txt, ResultadoGestion::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** RPC rpc_solicitar_candado: el agente solicita un candado sobre el cliente, con un motivo. */
    suspend fun solicitarCandado(clientId: String, motivo: String): Result<ResultadoGestion> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // Both values are non-null strings, so this body always carries exactly these two
            // keys.
            val body = gson.toJson(mapOf(
                "p_client_id" to clientId, "p_motivo" to motivo
            )).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_solicitar_candado")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body).build()
            val response = client.newCall(request).execute()
            val txt = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(txt, "Error en rpc_solicitar_candado")))
            }
            // Decodes ResultadoGestion from the 2xx body; HTTP errors were already turned into a
            // failure above.
            Result.success(gson.fromJson(txt, ResultadoGestion::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /*
    * Calls the Supabase RPC endpoints with the session's access token; every call returns a Result
    * and does not throw.
    */
    // Agenda del día vía rpc_agenda; fecha y agente solo viajan si vienen informados.
    suspend fun fetchAgenda(fecha: String?, agentId: String?): Result<AgendaDia> = withContext(Dispatchers.IO) {
        // A missing date or agent is simply left out of the map. With both null the body is "{}".
        val params = buildMap<String, Any?> {
            if (fecha != null) put("p_fecha", fecha)
            if (agentId != null) put("p_agent_id", agentId)
        }
        // The map is built outside the try; building it throws nothing, so only the token, request
        // and parse steps are guarded.
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_agenda")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(text, "Error en rpc_agenda")))
            } else {
                // The whole day's agenda is decoded into one AgendaDia object.
                Result.success(gson.fromJson(text, AgendaDia::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Registra un compromiso de pago firmado; posición, nota y pago asociado son opcionales.
    suspend fun registrarCompromiso(
        clientId: String,
        montoUsd: Double,
        venceAtIso: String,
        firmante: String,
        firma: Map<String, Any?>,
        lat: Double?,
        lng: Double?,
        nota: String?,
        paymentId: String?
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        // buildMap with explicit types lets optional entries be added conditionally. The signature
        // map firma is serialized as a nested JSON object under p_firma, keeping its own null
        // handling.
        val params = buildMap<String, Any?> {
            put("p_client_id", clientId)
            put("p_monto_usd", montoUsd)
            put("p_vence_at", venceAtIso)
            put("p_firmante", firmante)
            put("p_firma", firma)
            // Each coordinate is added on its own null check, so a call with lat but no lng sends
            // p_lat without p_lng.
            if (lat != null) put("p_lat", lat)
            if (lng != null) put("p_lng", lng)
            // A blank note is treated like a missing one and left out. A non-blank note is sent
            // without trimming.
            if (!nota.isNullOrBlank()) put("p_nota", nota)
            if (paymentId != null) put("p_payment_id", paymentId)
        }
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_registrar_compromiso")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(text, "Error en rpc_registrar_compromiso")))
            } else {
                // A 2xx answer is decoded into ResultadoCompromiso, the type the other commitment
                // and reminder calls also return.
                Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Anula un compromiso indicando el motivo.
    suspend fun anularCompromiso(id: String, motivo: String): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        // Both values are non-null, so the body always has p_compromiso_id and p_motivo.
        val params = mapOf("p_compromiso_id" to id, "p_motivo" to motivo)
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(params).toRequestBody(jsonMediaType)
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/rest/v1/rpc/rpc_anular_compromiso")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(text, "Error en rpc_anular_compromiso")))
            } else {
                // The answer reuses ResultadoCompromiso, like registrarCompromiso.
                Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Creates an agenda reminder through rpc_agenda_nota and reads the answer as
    // ResultadoCompromiso.
    suspend fun crearRecordatorio(fechaHoraIso: String, texto: String, clientId: String?): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            // buildMap infers Map<String, String> from the puts. The client id is added only for
            // reminders tied to a client.
            val payload = buildMap {
                put("p_fecha_hora", fechaHoraIso)
                put("p_texto", texto)
                if (clientId != null) put("p_client_id", clientId)
            }
            try {
                // A missing session is reported as is, without going through ErroresDeRed
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agenda_nota")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val resp = client.newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                // HTTP errors use parseError with an RPC-named fallback; a 2xx body is decoded as
                // ResultadoCompromiso.
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_agenda_nota")))
                else Result.success(gson.fromJson(body, ResultadoCompromiso::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    suspend fun marcarRecordatorio(id: String, hecho: Boolean): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            // hecho is sent explicitly as true or false; Gson writes non-null booleans, so false
            // is not omitted.
            val payload = mapOf("p_nota_id" to id, "p_hecha" to hecho)
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agenda_nota_hecha")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val resp = client.newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_agenda_nota_hecha")))
                else Result.success(gson.fromJson(body, ResultadoCompromiso::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    suspend fun pedirUbicacionEnVivo(clientId: String, motivo: String?): Result<PedidoUbicacion> =
        withContext(Dispatchers.IO) {
            // The reason is trimmed and then checked for blankness, so "  " becomes null. Gson
            // then drops the null entry and the request carries only p_client_id.
            val motivoLimpio = motivo?.trim()?.takeIf { it.isNotBlank() }
            val payload = mapOf("p_client_id" to clientId, "p_motivo" to motivoLimpio)
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_pedir_ubicacion_en_vivo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val resp = client.newCall(req).execute()
                val body = resp.body?.string().orEmpty()
                // A 2xx answer is decoded into PedidoUbicacion; an error body goes through
                // parseError.
                if (!resp.isSuccessful) Result.failure(IOException(parseError(body, "Error en rpc_pedir_ubicacion_en_vivo")))
                else Result.success(gson.fromJson(body, PedidoUbicacion::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }


    /*
    * Suspend calls to the Supabase RPC endpoints for live location,
    * alert notices and returns.
    */
    // ================================================================
    // UBICACIÓN EN VIVO
    // ================================================================

    suspend fun verUbicacionEnVivo(requestId: String): Result<SesionUbicacion> =
        withContext(Dispatchers.IO) {
            // The request id is the only argument sent to rpc_ver_ubicacion_en_vivo.
            val params = mapOf("p_request_id" to requestId)
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_ver_ubicacion_en_vivo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                if (!response.isSuccessful) return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_ver_ubicacion_en_vivo")))
                // Written with explicit returns, but the results match the expression-style
                // methods above: success decodes SesionUbicacion.
                return@withContext Result.success(gson.fromJson(responseBody, SesionUbicacion::class.java))
            } catch (e: Exception) {
                return@withContext Result.failure(ErroresDeRed.traducir(e))
            }
        }

    // ================================================================
    // AVISO DE ALERTAS
    // ================================================================

    suspend fun fetchMiAvisoAlertas(): Result<AvisoTemas> = withContext(Dispatchers.IO) {
        try {
            // No session returns a failure before any request is built.
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_aviso_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_mi_aviso_alertas"))
            )
            // The 2xx body is decoded into AvisoTemas. The RPC takes no arguments, which is why
            // the body is an empty JSON object.
            return@withContext Result.success(gson.fromJson(responseBody, AvisoTemas::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ================================================================
    // PROBAR ALERTA EN ESTE DISPOSITIVO
    //
    // Llama a `rpc_probar_mi_aviso_alertas`.
    // ================================================================

    suspend fun probarMiAvisoAlertas(): Result<AvisoPrueba> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_probar_mi_aviso_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_probar_mi_aviso_alertas"))
            )
            // The answer is decoded as AvisoPrueba, a different type from the AvisoTemas that
            // fetchMiAvisoAlertas returns.
            return@withContext Result.success(gson.fromJson(responseBody, AvisoPrueba::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ================================================================
    // MIS DEVOLUCIONES
    // ================================================================

    suspend fun fetchMisDevoluciones(): Result<MisDevoluciones> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_devoluciones")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(parseError(responseBody, "Error en rpc_mis_devoluciones"))
            )
            // A 2xx body is decoded into MisDevoluciones; other statuses become an IOException
            // with parseError's text.
            return@withContext Result.success(gson.fromJson(responseBody, MisDevoluciones::class.java))
        } catch (e: Exception) {
            return@withContext Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Joins the REST base with a relative path. Example: supaUrl("rpc/rpc_confirmar_devolucion")
    // gives Config.SUPABASE_URL + "/rest/v1/rpc/rpc_confirmar_devolucion". The other methods build
    // the same form of URL inline.
    private fun supaUrl(path: String) = "${Config.SUPABASE_URL}/rest/v1/$path"

    // ============================================
    // Devoluciones
    // ============================================

    suspend fun confirmarDevolucion(
        returnId: String,
        firmante: String,
        firma: Map<String, Any?>,
        lat: Double?,
        lng: Double?
    ): Result<ResultadoDevolucion> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // firma travels as a nested JSON object. Null coordinates are omitted by Gson, so the
            // signer and signature can be sent without a location.
            val payload = mapOf(
                "p_return_id" to returnId,
                "p_firmante" to firmante,
                "p_firma" to firma,
                "p_lat" to lat,
                "p_lng" to lng
            )

            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_confirmar_devolucion"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_confirmar_devolucion")))
            // The 2xx body is decoded into ResultadoDevolucion.
            Result.success(gson.fromJson(body, ResultadoDevolucion::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ============================================
    // Corte
    // ============================================

    /** Estado de mi corte. */
    suspend fun fetchMiCorte(): Result<MiCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // emptyMap<String, String>() serializes to "{}", the same body the other no-argument
            // calls send.
            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_corte_mi_estado"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_corte_mi_estado")))
            // The 2xx body is decoded into MiCorte.
            Result.success(gson.fromJson(body, MiCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** ¿Puede el asesor trabajar ahora mismo? */
    suspend fun fetchPuedeTrabajar(): Result<EstadoCorte> = withContext(Dispatchers.IO) {
        // Asks rpc_asesor_puede_trabajar and decodes EstadoCorte, the same type that AsesorCortes
        // carries in its estado field.
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url(supaUrl("rpc/rpc_asesor_puede_trabajar"))
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful)
                return@withContext Result.failure(IOException(parseError(body, "Error en rpc_asesor_puede_trabajar")))
            Result.success(gson.fromJson(body, EstadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** Envía mi corte con el efectivo contado y una nota. */
    suspend fun enviarCorte(efectivoContado: Double, nota: String?): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // A null note is dropped from the JSON. The counted cash is a Double, so 150 goes
                // out as 150.0.
                val payload = mapOf(
                    "p_efectivo_contado" to efectivoContado,
                    "p_nota" to nota
                )
                val request = Request.Builder()
                    .url(supaUrl("rpc/rpc_corte_enviar"))
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()
                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful)
                    return@withContext Result.failure(IOException(parseError(body, "Error en rpc_corte_enviar")))
                // The 2xx body is decoded into ResultadoCorte, the result type shared by the cut
                // operations below.
                Result.success(gson.fromJson(body, ResultadoCorte::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }


    suspend fun fetchCortesEquipo(): Result<List<AsesorCortes>> = withContext(Dispatchers.IO) {
        // The array is turned into a list after the request, outside the error handling.
        val equipo: Result<Array<AsesorCortes>> = try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val bodyJson = gson.toJson(emptyMap<String, Any>())
            val body = bodyJson.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_cortes_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_cortes_equipo"))
                )
            }
            // Decoded as an array of AsesorCortes. Gson reads the nested lists inside each element
            // from the field declarations, which keep their element types.
            Result.success(gson.fromJson(responseBody, Array<AsesorCortes>::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
        equipo.map { it.toList() }
    }

    /**
     * Cierra un corte enviando el monto recibido en USD.
     */
    suspend fun cerrarCorte(
        corteId: String,
        recibido: Double?,
        nota: String?
    ): Result<ResultadoCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // recibido may be null. In that case p_recibido_usd is omitted from the JSON, as is a
            // null note.
            val payload = mapOf(
                "p_corte_id" to corteId,
                "p_recibido_usd" to recibido,
                "p_nota" to nota
            )
            val body = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_cerrar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_corte_cerrar"))
                )
            }
            // A 2xx body is decoded into ResultadoCorte.
            Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Pide una corte Z para un asesor.
     */
    suspend fun pedirCorteZ(agentId: String, motivo: String?): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // The agent id says whose Z cut is requested. A null motivo is dropped from the
                // body.
                val payload = mapOf("p_agent_id" to agentId, "p_motivo" to motivo)
                val body = gson.toJson(payload).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_pedir_z")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        IOException(parseError(responseBody, "Error en rpc_corte_pedir_z"))
                    )
                }
                Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /**
     * Resuelve el sobrante de un corte según el [tipo] indicado.
     */
    suspend fun resolverSobrante(
        corteId: String,
        tipo: String,
        nota: String?
    ): Result<ResultadoCorte> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // tipo is passed through as a free string; its allowed values are not checked on this
            // side.
            val payload = mapOf(
                "p_corte_id" to corteId,
                "p_tipo" to tipo,
                "p_nota" to nota
            )
            val body = gson.toJson(payload).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_resolver_sobrante")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_corte_resolver_sobrante"))
                )
            }
            Result.success(gson.fromJson(responseBody, ResultadoCorte::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /** Fuerza el corte de caja del agente vía rpc_corte_forzar. */
    suspend fun forzarCorte(agentId: String, motivo: String): Result<ResultadoCorte> =
        withContext(Dispatchers.IO) {
            // Both arguments are non-null, so this body always holds p_agent_id and p_motivo.
            val params = mapOf("p_agent_id" to agentId, "p_motivo" to motivo)
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_corte_forzar")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_corte_forzar")))
                } else {
                    // The 2xx body is decoded into ResultadoCorte.
                    Result.success(gson.fromJson(text, ResultadoCorte::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Cierre de caja del agente actual (rpc_mi_cierre_de_caja). */
    suspend fun fetchMiCierre(): Result<CierreDeCaja> =
        withContext(Dispatchers.IO) {
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                // The RPC takes no arguments; the empty map becomes "{}".
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_cierre_de_caja")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_mi_cierre_de_caja")))
                } else {
                    // The 2xx body is decoded into CierreDeCaja.
                    Result.success(gson.fromJson(text, CierreDeCaja::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Discrepancias pendientes (rpc_discrepancias_pendientes), convertidas a lista. */
    suspend fun fetchDiscrepancias(): Result<List<Discrepancia>> =
        withContext(Dispatchers.IO) {
            // The try yields a Result<Array<Discrepancia>>. The no-session return exits the whole
            // withContext block, while the array-to-list map runs only when control reaches the
            // end.
            val result: Result<Array<Discrepancia>> = try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_discrepancias_pendientes")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_discrepancias_pendientes")))
                } else {
                    Result.success(gson.fromJson(text, Array<Discrepancia>::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
            // map converts a success into a List; a failure keeps its exception unchanged.
            result.map { it.toList() }
        }

    /** Registra el seguimiento de una discrepancia (rpc_discrepancia_seguimiento). */
    suspend fun seguimientoDiscrepancia(
        id: String,
        nota: String,
        contactado: Boolean
    ): Result<ResultadoCompromiso> =
        withContext(Dispatchers.IO) {
            // contactado is sent as true or false; Gson writes non-null booleans, so the key is
            // present in both cases.
            val params = mapOf(
                "p_discrepancia_id" to id,
                "p_nota" to nota,
                "p_contactado" to contactado
            )
            try {
                val accessToken = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesi\u00f3n"))
                val body = gson.toJson(params).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_discrepancia_seguimiento")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(text, "Error en rpc_discrepancia_seguimiento")))
                } else {
                    Result.success(gson.fromJson(text, ResultadoCompromiso::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    // Resolver una discrepancia del cruce.
    suspend fun resolverDiscrepancia(
        id: String,
        tipo: String,
        resolucion: String
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // tipo and resolucion are passed as given strings, together with the discrepancy id.
            val params = mapOf(
                "p_discrepancia_id" to id,
                "p_tipo" to tipo,
                "p_resolucion" to resolucion
            )
            val cuerpo = gson.toJson(params).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_resolver_discrepancia")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_resolver_discrepancia")))
            } else {
                // The answer reuses ResultadoCompromiso, like seguimientoDiscrepancia.
                Result.success(gson.fromJson(json, ResultadoCompromiso::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Card "Mi Equipo".
    suspend fun fetchMiEquipo(): Result<MiEquipo> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // The RPC takes no arguments; an empty map is serialized as "{}".
            val cuerpo = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_mi_equipo")))
            } else {
                // The 2xx body is decoded into MiEquipo.
                Result.success(gson.fromJson(json, MiEquipo::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // Marca una alerta de equipo como atendida.
    // Usa rpcCrudo y mapea el RespuestaRpc a Result: sin sesión => Result.failure;
    // fallo de red => Result.failure; 2xx => Result.success; otro estado => Result.failure(parseError).
    suspend fun marcarAlertaAtendida(
        alertaDeEquipoId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The acting user id comes from the session. If getUserId() returns null, Gson omits
        // p_by_user_id and only the alert id is sent.
        val params = mapOf<String, Any?>(
            "p_alert_id" to alertaDeEquipoId,
            "p_by_user_id" to sessionManager.getUserId()
        )
        // rpcCrudo performs its own withContext(Dispatchers.IO), which is already the current
        // dispatcher here, and it returns data rather than throwing.
        val r = rpcCrudo("rpc_mark_device_alert_processed", params)
        when {
            r.sinSesion -> Result.failure(IllegalStateException("Tu sesión venció. Vuelve a entrar."))
            // A fallo that is not an Exception is wrapped in a new Exception before translation.
            // After that branch a null status counts as 0, which lies outside 200..299.
            r.fallo != null -> Result.failure(ErroresDeRed.traducir(r.fallo as? Exception ?: Exception(r.fallo)))
            (r.status ?: 0) in 200..299 -> Result.success(Unit)
            else -> Result.failure(IOException(parseError(r.cuerpo, "No se pudo marcar como atendida")))
        }
    }

    // Lista de clientes en falta, hasta `limite` entradas.
    suspend fun fetchClientesEnFalta(
        limite: Int = 200
    ): Result<ClientesEnFalta> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // limite defaults to 200. Example: fetchClientesEnFalta() sends {"p_limite":200}.
            val cuerpo = gson.toJson(mapOf("p_limite" to limite)).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_equipo_clientes_en_falta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(cuerpo)
                .build()
            val response = client.newCall(request).execute()
            val json = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Result.failure(IOException(parseError(json, "Error en rpc_equipo_clientes_en_falta")))
            } else {
                // The 2xx body is decoded into ClientesEnFalta.
                Result.success(gson.fromJson(json, ClientesEnFalta::class.java))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /** Historial de cobros del cobrador para una ventana de fechas. La RPC devuelve un OBJETO. */
    suspend fun fetchMisCobros(desde: String, hasta: String): Result<HistorialCobros> = withContext(Dispatchers.IO) {
            try {
                // desde and hasta are sent exactly as given; their date format is not checked on
                // this side.
                val body = mapOf("p_desde" to desde, "p_hasta" to hasta)
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(body).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_cobros_historial")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_cobros_historial")))
                }

                Result.success(gson.fromJson(responseBody, HistorialCobros::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Actividad de campo de un cobrador. La RPC devuelve un OBJETO. */
    suspend fun fetchActividadCobrador(agentId: String?, desde: String, hasta: String): Result<ActividadCobrador> = withContext(Dispatchers.IO) {
            try {
                // A null agentId is omitted by Gson, so in that case the RPC receives only the
                // date range.
                val body = mapOf("p_agent_id" to agentId, "p_desde" to desde, "p_hasta" to hasta)
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(body).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_actividad_cobrador")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_actividad_cobrador")))
                }

                Result.success(gson.fromJson(responseBody, ActividadCobrador::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Códigos del cobrador. La RPC devuelve un OBJETO (no lista). */
    suspend fun fetchMisCodigos(): Result<MisCodigos> = withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // The RPC takes no arguments; an empty map becomes "{}".
                val requestBody = gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_codigos")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_codigos")))
                }

                Result.success(gson.fromJson(responseBody, MisCodigos::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Códigos del equipo. La RPC devuelve un ARRAY. */
    suspend fun fetchCodigosDelEquipo(): Result<List<CodigoDelEquipo>> {
        // Block-bodied variant: withContext yields a Result<Array<CodigoDelEquipo>>, and the map
        // after it converts a success into a List.
        return withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val requestBody = gson.toJson(emptyMap<String, String>()).toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_codigos_del_equipo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody).build()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_codigos_del_equipo")))
                }

                // Decoded as an array, because a class literal cannot carry a List element type.
                Result.success(gson.fromJson(responseBody, Array<CodigoDelEquipo>::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }.map { it.toList() }
    }


    /*
    * Each call runs on Dispatchers.IO because execute() blocks. Errors from building, sending or
    * parsing a request come back as Result.failure instead of being thrown.
    */
    // ==========================================
    // RPCs de cartera del asesor
    // ==========================================

    /** rpc_ficha_de_pais(p_pais): ficha del país. */
    suspend fun fetchFichaDePais(pais: String): Result<FichaPais> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // The country value is the single argument, sent as p_pais.
            val json = gson.toJson(mapOf("p_pais" to pais))
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_ficha_de_pais")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // The 2xx body is decoded into FichaPais.
                Result.success(gson.fromJson(body, FichaPais::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_ficha_de_pais")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** rpc_mi_cartera(): la cartera del asesor. */
    suspend fun fetchMiCartera(): Result<CarteraAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // No arguments: the empty map becomes "{}".
            val json = gson.toJson(emptyMap<String, String>())
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_cartera")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // Decodes CarteraAsesor, the same type fetchCarteraDeAsesor returns for a chosen
                // agent.
                Result.success(gson.fromJson(body, CarteraAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_mi_cartera")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /** rpc_cartera_de_asesor(p_agent_id): cartera de un asesor. */
    suspend fun fetchCarteraDeAsesor(agentId: String): Result<CarteraAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // Same RPC result type as fetchMiCartera, but for the agent named by p_agent_id.
            val json = gson.toJson(mapOf("p_agent_id" to agentId))
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_cartera_de_asesor")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, CarteraAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_cartera_de_asesor")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * rpc_asesor_resumen_dinero: resumen de dinero de UN asesor concreto en un rango
     * de fechas.
     */
    suspend fun fetchResumenDinero(
        agentId: String,
        desde: String,
        hasta: String
    ): Result<ResumenDineroAsesor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // The agent id and both ends of the date range are sent as given strings.
            val json = gson.toJson(
                mapOf(
                    "p_agent_id" to agentId,
                    "p_desde" to desde,
                    "p_hasta" to hasta
                )
            )
            val requestBody = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_asesor_resumen_dinero")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // The 2xx body is decoded into ResumenDineroAsesor.
                Result.success(gson.fromJson(body, ResumenDineroAsesor::class.java))
            } else {
                Result.failure(IOException(parseError(body, "Error en rpc_asesor_resumen_dinero")))
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    // Loads one agent's route for a day through rpcSupervisor. conCartera defaults to false and is
    // sent in both cases, since Gson writes non-null booleans.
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
            // rpcSupervisor runs synchronously on this IO thread and returns a Result rather than
            // throwing.
            val result = rpcSupervisor<RutaDeAsesor>("rpc_supervisor_ruta_de_asesor", body)
            // getOrThrow rethrows a failure from rpcSupervisor, so the catch below passes it
            // through ErroresDeRed.traducir a second time. A success holding null, as Gson
            // produces for an empty body, becomes an explicit failure.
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
            // clientes is written by Gson as a JSON array under p_clientes, in the order given.
            val body = mapOf(
                "p_agent_id" to agentId,
                "p_fecha" to fecha,
                "p_clientes" to clientes,
                "p_nota" to nota
            )
            // A failed Result from rpcSupervisor is returned unchanged. Only exceptions thrown inside
            // this try reach ErroresDeRed.traducir.
            rpcSupervisor<ResultadoAsignarRuta>("rpc_supervisor_asignar_ruta", body)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun anularRutaAsignada(
        asignacionId: String,
        motivo: String
    ): Result<ResultadoAnularRuta> = withContext(Dispatchers.IO) {
        // Both values are non-null, so the body always carries the assignment id and the reason.
        val body = mapOf(
            "p_asignacion_id" to asignacionId,
            "p_motivo" to motivo
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val jsonBody = gson.toJson(body).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_anular_ruta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(jsonBody)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "Error en rpc_supervisor_anular_ruta")))
            }
            // The 2xx body is decoded into ResultadoAnularRuta.
            Result.success(gson.fromJson(responseBody, ResultadoAnularRuta::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun fetchEntregasPendientes(): Result<List<EntregaPendiente>> = withContext(Dispatchers.IO) {
        // The array is turned into a list only after the request succeeded
        run<Result<Array<EntregaPendiente>>> {
            try {
                // return@run leaves only the run block with this failure; map then passes it
                // through unchanged.
                val token = sessionManager.getAccessToken()
                    ?: return@run Result.failure(IllegalStateException("No hay sesión"))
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
                // Decoded as an array, because a class literal cannot carry a List element type;
                // map converts it afterwards.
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
                // The labelled return keeps the no-session failure inside the Result chain, so the
                // map below still runs and leaves it as it is.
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
                // The 2xx body is decoded as an array of CandadoPendiente and converted to a List
                // by map.
                Result.success(gson.fromJson(responseBody, Array<CandadoPendiente>::class.java))
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }.map { it.toList() }
    }


    /**
     * Confirma la entrega en caja enviando el monto recibido en USD y las notas
     * a la RPC `rpc_confirmar_entrega_caja`.
     */
    suspend fun confirmarEntrega(
        deliveryId: String,
        recibidoUsd: Double,
        notas: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        // The keys use English parameter names (p_delivery_id, p_received_usd, p_notes). A null
        // note is omitted from the body.
        val bodyMap = mapOf(
            "p_delivery_id" to deliveryId,
            "p_received_usd" to recibidoUsd,
            "p_notes" to notas
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_confirmar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_confirmar_entrega_caja"))
                )
            }

            // The 2xx body is decoded into ResultadoEntrega, the type the rejection and
            // lock-resolution calls also return.
            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Rechaza la entrega en caja con un motivo, mediante la RPC
     * `rpc_rechazar_entrega_caja`.
     */
    suspend fun rechazarEntrega(
        deliveryId: String,
        motivo: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        // A null motivo is dropped, so the body can be just p_delivery_id.
        val bodyMap = mapOf(
            "p_delivery_id" to deliveryId,
            "p_motivo" to motivo
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_rechazar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_rechazar_entrega_caja"))
                )
            }

            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Resuelve (aprueba/rechaza) un candado mediante la RPC
     * `rpc_resolver_candado`.
     */
    suspend fun resolverCandado(
        requestId: String,
        aprobar: Boolean,
        motivo: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        // aprobar chooses between approval and rejection within the same RPC; a null motivo is
        // omitted.
        val bodyMap = mapOf(
            "p_request_id" to requestId,
            "p_aprobar" to aprobar,
            "p_motivo" to motivo
        )
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            val json = gson.toJson(bodyMap)
            val requestBody = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_resolver_candado")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_resolver_candado"))
                )
            }

            // The answer reuses ResultadoEntrega.
            val resultado = gson.fromJson(responseBody, ResultadoEntrega::class.java)
            Result.success(resultado)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /*
    * Each call runs a blocking OkHttp request on Dispatchers.IO and reports every outcome as a
    * Result. Exceptions are caught and returned as failures, not thrown.
    */
    // RPC: rpc_declarar_entrega_caja
    suspend fun declararEntregaCaja(
        declaradoUsd: Double,
        notas: String?
    ): Result<ResultadoEntrega> = withContext(Dispatchers.IO) {
        try {
            // The body is built inside the try. The declared amount is a Double, so 20 goes out as
            // 20.0, and a null note is dropped.
            val body = mapOf(
                "p_declared_usd" to declaradoUsd,
                "p_notes"        to notas
            )
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_declarar_entrega_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(body).toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            val b = res.body?.string() ?: ""
            // HTTP errors go through parseError; a 2xx body is decoded into ResultadoEntrega.
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(b, "Error en rpc_declarar_entrega_caja")))
            Result.success(gson.fromJson(b, ResultadoEntrega::class.java))
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // RPC: rpc_mi_caja
    suspend fun fetchCashBalance(): Result<CashBalance> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // The RPC takes no arguments, so a literal "{}" is sent instead of serializing an
            // empty map.
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            val b = res.body?.string() ?: ""
            // On an HTTP error the raw response body itself becomes the exception message;
            // parseError is not applied here.
            if (!res.isSuccessful) return@withContext Result.failure(IOException(b))
            // An empty success body parses to null and is replaced by a default CashBalance, so
            // callers get a non-null object.
            Result.success(gson.fromJson(b, CashBalance::class.java) ?: CashBalance())
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // RPC: rpc_agent_report_location (reporta posición + nivel de batería en un
    // solo ping).
    suspend fun reportLocation(
        lat: Double, lng: Double, accuracy: Float?, battery: Int?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // A missing accuracy is sent as 0 and a missing battery level as 100, so the server
            // always receives both fields.
            val body = mapOf(
                "p_lat"           to lat,
                "p_lng"           to lng,
                "p_accuracy"      to (accuracy ?: 0f),
                "p_battery_level" to (battery ?: 100)
            )
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_agent_report_location")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(body).toRequestBody(jsonMediaType)).build()
            // The response is closed without reading the body. A non-2xx answer becomes
            // success(false), so only thrown exceptions produce a failure.
            client.newCall(req).execute().use { res -> Result.success(res.isSuccessful) }
        } catch (e: Exception) { Result.failure(ErroresDeRed.traducir(e)) }
    }

    // ── RPCs de Socios Aliados (Master Hubs) ─────────────────────────────────
    // Sin sesión: solo se envía la apikey pública (anon).

    // RPC: rpc_franquicias_para_postular
    suspend fun fetchActiveSocios(): Result<List<SocioOption>> = withContext(Dispatchers.IO) {
        // Catches Throwable and uses traducirFallo, unlike the session-bound RPCs around it, which
        // catch Exception and use ErroresDeRed.
        try {
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_franquicias_para_postular")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post("{}".toRequestBody(jsonMediaType)).build()
            val res = client.newCall(req).execute()
            val b = res.body?.string() ?: ""
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(b, "No se pudo cargar la lista de Master Hubs")))
            // A TypeToken keeps List<SocioOption> as the target type. A null parse result becomes
            // an empty list instead of a null success.
            val listType: Type = object : TypeToken<List<SocioOption>>() {}.type
            Result.success(gson.fromJson<List<SocioOption>>(b, listType) ?: emptyList())
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }


    // Uploads one KYC image with a caller-supplied token, since during sign-up the new account's
    // token is not stored in SessionManager. The object goes to <userId>/<tipo>.jpg in the kyc
    // bucket, and x-upsert is true, so a second upload of the same tipo replaces the first.
    // Returns that relative path.
    suspend fun subirDocumentoKyc(
        token: String,
        userId: String,
        tipo: String,
        bytes: ByteArray
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Example: userId "u1" and tipo "frente" give u1/frente.jpg. There is no timestamp, so
            // the path is stable for a given user and document type.
            val ruta = "$userId/$tipo.jpg"
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/storage/v1/object/kyc/$ruta")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .header("x-upsert", "true")
                .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val payload = response.body?.string() ?: ""
            // A failed upload returns parseError's text; on success the response body is not used.
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(payload, "No se pudo subir el documento")))
            }
            Result.success(ruta)
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    suspend fun validarCodigoInvitacion(codigo: String): Result<ValidacionCodigo> = withContext(Dispatchers.IO) {
        try {
            // Anonymous call: only the apikey header is set, with no Authorization.
            val builder = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_validar_codigo_invitacion")
                .header("apikey", Config.SUPABASE_ANON_KEY)
            // The code is trimmed before sending, so " ABC " is checked as "ABC".
            val bodyJson = gson.toJson(mapOf("p_codigo" to codigo.trim()))
            val request = builder.post(bodyJson.toRequestBody(jsonMediaType)).build()
            val response = client.newCall(request).execute()
            val payload = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(payload, "No se pudo revisar el código")))
            }
            // The 2xx body is decoded into ValidacionCodigo.
            Result.success(gson.fromJson(payload, ValidacionCodigo::class.java))
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // Returns null when the request fails or the server answers with an error.
    suspend fun paisesParaPostular(): List<PaisPostulacion>? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_paises_para_registro")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            // use closes the response. The body string, which may be null, is handed to
            // PaisesPostulacion.desdeServidor to parse.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    PaisesPostulacion.desdeServidor(response.body?.string())
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    // Pre-checks an application without a session and returns a RevisionPostulacion rather than a
    // Result. A readable answer goes through desdeServidor; HTTP errors, unreadable bodies and
    // thrown exceptions become enError with a message.
    suspend fun revisarPostulacion(
        pais: String,
        cedula: String,
        codigoInvitacion: String
    ): RevisionPostulacion = withContext(Dispatchers.IO) {
        try {
            val codigo = codigoInvitacion.trim()
            // The national id and the invitation code are trimmed; the country is sent as given.
            val bodyJson = gson.toJson(
                mapOf(
                    "p_pais" to pais,
                    "p_cedula" to cedula.trim(),
                    "p_codigo" to codigo
                )
            )
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_revisar_postulacion")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post(bodyJson.toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                RevisionPostulacion.enError(parseError(payload, "No se pudo revisar la postulación."))
            } else {
                // The inner try separates a body that cannot be interpreted from a network failure
                // and gives it its own message.
                try {
                    RevisionPostulacion.desdeServidor(payload)
                } catch (e: Exception) {
                    RevisionPostulacion.enError("Respuesta inválida del servidor.")
                }
            }
        } catch (e: Throwable) {
            // traducirFallo supplies the Spanish wording for connection problems. An exception
            // without a message falls back to a generic text.
            RevisionPostulacion.enError(traducirFallo(e).message ?: "Error inesperado.")
        }
    }

    /**
     * Postula a un cobrador: revisa la postulación antes de crear la cuenta de acceso,
     * sube los documentos KYC presentes y radica la ficha de postulación.
     */
    suspend fun postularCobrador(
        nombre: String,
        cedula: String,
        telefono: String,
        zona: String,
        codigoInvitacion: String?,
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
        // Runs the sign-up steps in order and stops at the first failure: pre-check, account
        // creation, document uploads, then the RPC that files the application. Steps that already
        // succeeded are not undone, so a failure after sign-up leaves the new auth account in
        // place.
        try {
            // Pre-validación de la postulación, antes de crear la cuenta.
            val rev = revisarPostulacion(pais, cedula.trim(), codigoInvitacion)
            val decision = PostulacionLogica.decidir(rev)
            if (decision is PostulacionLogica.Decision.Detener)
                return@withContext Result.failure(IllegalStateException(decision.mensaje))

            // Cuenta de acceso.
            val signupPayload = mapOf("email" to email.trim(), "password" to pass)
            // The email is trimmed but the password is sent exactly as typed.
            val signupRequest = Request.Builder()
                .url("${Config.SUPABASE_URL}/auth/v1/signup")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .post(gson.toJson(signupPayload).toRequestBody(jsonMediaType))
                .build()
            val signupResponse = client.newCall(signupRequest).execute()
            val signupBody = signupResponse.body?.string() ?: ""
            if (!signupResponse.isSuccessful)
                return@withContext Result.failure(IOException(parseError(signupBody, "No se pudo crear la cuenta de acceso.")))
            // The sign-up body is parsed as a JSON object. A body that is not an object throws and
            // is translated in the catch.
            val data = JsonParser.parseString(signupBody).asJsonObject
            // A successful sign-up without access_token is reported as needing email confirmation,
            // and the method stops before uploading anything.
            val token = data.get("access_token")?.asString
                ?: return@withContext Result.failure(IllegalStateException("Cuenta creada pero requiere confirmacion por correo."))
            // The new user's id names the storage folder for the documents and is returned as uid
            // at the end.
            val userId = data.getAsJsonObject("user")?.get("id")?.asString
                ?: return@withContext Result.failure(IllegalStateException("No se pudo identificar la cuenta recien creada."))

            // Documentos: se suben solo los que vienen; se guarda la ruta de cada tipo.
            val paths = mutableMapOf<String, String>()
            // The five document slots pair each DocumentoKyc tipo with its optional bytes. The
            // list order is the upload order.
            val docs: List<Pair<String, ByteArray?>> = listOf(
                DocumentoKyc.CEDULA_FRENTE.tipo to docFrente,
                DocumentoKyc.CEDULA_REVERSO.tipo to docReverso,
                DocumentoKyc.SELFIE.tipo to selfie,
                DocumentoKyc.RECIBO.tipo to reciboServicios,
                DocumentoKyc.PERFIL.tipo to fotoPerfil
            )
            for (doc in docs) {
                // Absent images are skipped, so an application can be filed with any subset of the
                // five documents.
                val bytes = doc.second ?: continue
                // Uploads with the new account's token, which is not in SessionManager. This calls
                // the member subirDocumentoKyc declared above, whose first argument is the token.
                // getOrElse returns from the whole method with the upload's failure.
                val path = subirDocumentoKyc(token, userId, doc.first, bytes).getOrElse { e ->
                    return@withContext Result.failure(e)
                }
                // paths holds only the types that were uploaded; the payload below looks each one
                // up by tipo.
                paths[doc.first] = path
            }

            // Required fields are trimmed, except pais. Optional text fields are added below only
            // when they are not blank.
            val payload = mutableMapOf<String, Any?>(
                "p_nombre" to nombre.trim(),
                "p_cedula" to cedula.trim(),
                "p_telefono" to telefono.trim(),
                "p_zona" to zona.trim(),
                "p_pais" to pais
            )
            if (!codigoInvitacion.isNullOrBlank()) payload["p_codigo_invitacion"] = codigoInvitacion.trim()
            if (!direccion.isNullOrBlank()) payload["p_direccion"] = direccion.trim()
            if (!contactoEmergenciaNombre.isNullOrBlank()) payload["p_contacto_emergencia_nombre"] = contactoEmergenciaNombre.trim()
            if (!contactoEmergenciaTelefono.isNullOrBlank()) payload["p_contacto_emergencia_telefono"] = contactoEmergenciaTelefono.trim()
            // Each uploaded path is copied to its own *_url key. A document that was not uploaded
            // leaves its key out of the payload.
            paths[DocumentoKyc.CEDULA_FRENTE.tipo]?.let { payload["p_doc_front_url"] = it }
            paths[DocumentoKyc.CEDULA_REVERSO.tipo]?.let { payload["p_doc_back_url"] = it }
            paths[DocumentoKyc.SELFIE.tipo]?.let { payload["p_selfie_url"] = it }
            paths[DocumentoKyc.RECIBO.tipo]?.let { payload["p_utility_bill_url"] = it }
            paths[DocumentoKyc.PERFIL.tipo]?.let { payload["p_foto_perfil_url"] = it }

            // Authorized with the sign-up token, so the filing RPC runs as the newly created user.
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_completar_postulacion_cobrador")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            // PostulacionLogica.mensajeDeError receives both the raw body and parseError's
            // reading, with a generic filing error as the last fallback.
            if (!response.isSuccessful) return@withContext Result.failure(
                IOException(
                    PostulacionLogica.mensajeDeError(
                        bodyStr,
                        parseError(bodyStr, "Error al radicar ficha de postulacion."),
                    )
                )
            )
            // A body without a readable mensaje, including one that is not a JSON object, yields
            // null, so the default confirmation text is used.
            val mensaje = try {
                JsonParser.parseString(bodyStr).asJsonObject.get("mensaje")?.asString
            } catch (e: Exception) {
                null
            }
            // The profile photo path, if one was uploaded, is returned with the message; uid is
            // the new auth user id.
            val postulacion = PostulacionRadicada(
                mensaje = mensaje
                    ?: "Postulación radicada con tus documentos. Te avisamos cuando la revisen; hasta entonces no puedes cobrar.",
                uid = userId,
                fotoPerfilRuta = paths[DocumentoKyc.PERFIL.tipo],
            )
            Result.success(postulacion)
        } catch (e: Exception) {
            // Only Exceptions reach this catch; they are translated by ErroresDeRed.traducir.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }



    // ── CIERRE DE ARQUEO DE CAJA ────────────
    suspend fun closeCashReconciliation(countedUsd: Double): Result<String> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // An agent id is required in the session. A session without one fails here, before any
            // request.
            val agentId = sessionManager.getAgentId() ?: return@withContext Result.failure(IllegalStateException("Solo un asesor cierra caja."))
            // The counted amount is sent both as p_counted_usd and as p_delivered_usd.
            val payload = mapOf(
                "p_agent_id" to agentId,
                "p_counted_usd" to countedUsd,
                "p_delivered_usd" to countedUsd
            )
            val req = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_close_cash_reconciliation")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                .build()
            val res = client.newCall(req).execute()
            val resJson = res.body?.string() ?: ""
            if (!res.isSuccessful) return@withContext Result.failure(IOException(parseError(resJson, "Fallo al cerrar arqueo")))
            // The response body is not read on success; the caller gets a fixed confirmation text.
            Result.success("Arqueo de caja cerrado exitosamente.")
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ══════════════════════════════════════════════════════════
    // NOTIFICACIONES
    // ══════════════════════════════════════════════════════════
    /** Mis alertas. En error se propaga el Result.failure, nunca se devuelve una lista
     * vacía que se lea como "no hay alertas"; solo se desempaqueta la lista. */
    suspend fun fetchNotifications(): Result<List<AgentAlert>> = fetchNotificationsSobre().map { it.alertas }

    /** Mis alertas junto con el resto del cuerpo de la respuesta. */
    suspend fun fetchNotificationsSobre(): Result<MisAlertas> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // Sends p_limit 30, a fixed value here, while fetchMisAlertas takes the limit as a
            // parameter.
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_alertas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(mapOf("p_limit" to 30)).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                // On an HTTP error the raw body becomes the failure text, without parseError.
                return@withContext Result.failure(IOException(responseBody))
            }

            // Gson's null for an empty body is replaced by an empty MisAlertas, so
            // fetchNotifications maps over a real object.
            Result.success(gson.fromJson(responseBody, MisAlertas::class.java) ?: MisAlertas())
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    // ══════════════════════════════════════════════════════════
    // PAGOS PENDIENTES
    // ══════════════════════════════════════════════════════════
    private fun extractPaymentId(respJson: String): String? {
        // Reads a payment id from an RPC answer in three shapes: an object with payment_id, an
        // object with id, or a bare JSON primitive. Example: {"id":"p7"} gives "p7"; an array or
        // invalid JSON gives null.
        return try {
            val parsed = JsonParser.parseString(respJson)
            when {
                // payment_id wins when both keys are present. A JSON null under that key makes
                // asString throw, and the catch turns that into null.
                parsed.isJsonObject && parsed.asJsonObject.has("payment_id") -> parsed.asJsonObject["payment_id"].asString
                parsed.isJsonObject && parsed.asJsonObject.has("id") -> parsed.asJsonObject["id"].asString
                parsed.isJsonPrimitive -> parsed.asString
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchPagosReportadosPendientes(): Result<List<PagoReportado>> = withContext(Dispatchers.IO) {
        try {
            // Asks for up to 100 reported payments through p_limite.
            val bodyMap = mapOf(
                "p_limite" to 100
            )

            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_pagos_reportados_pendientes")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(bodyMap).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(
                    IOException(parseError(responseBody, "Error en rpc_pagos_reportados_pendientes"))
                )
            }

            // Decoded as an array and converted to a List by the map that follows the try.
            Result.success(gson.fromJson(responseBody, Array<PagoReportado>::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }.map { it.toList() }
    }

    suspend fun resolverPagoReportado(
        reporteId: String,
        accion: String,
        motivo: String? = null,
        monto: Double? = null,
        referencia: String? = null,
    ): Result<RespuestaResolverPago> = withContext(Dispatchers.IO) {
        // Delegates to resolverPagoReportadoBody on the IO dispatcher; the optional motivo, monto
        // and referencia default to null.
        resolverPagoReportadoBody(reporteId, accion, motivo, monto, referencia)
    }

    /**
     * Registra un compromiso de pago atado a un reporte: cuánto cubre, cuándo
     * vence y una nota.
     */
    suspend fun registrarCompromisoDePagoReportado(
        reporteId: String,
        montoUsd: Double,
        venceAtIso: String,
        nota: String,
    ): Result<ResultadoCompromiso> = withContext(Dispatchers.IO) {
        // Delegates to registrarCompromisoDePagoReportadoBody on the IO dispatcher and returns its
        // Result.
        registrarCompromisoDePagoReportadoBody(reporteId, montoUsd, venceAtIso, nota)
    }

    /**
     * Vista previa de cómo se aplicaría este monto al préstamo, consultada al
     * backend. Si la respuesta no se puede interpretar, devuelve Result.failure
     * en vez de lanzar.
     */
    suspend fun fetchVistaPreviaPago(loanId: String, montoUsd: Double): Result<VistaPreviaPago> =
        withContext(Dispatchers.IO) {
            val payload = mapOf("p_loan_id" to loanId, "p_monto_usd" to montoUsd)
            // The first stage keeps the raw JsonElement. The missing-token case here is an
            // ordinary failure value rather than an early return.
            val respuesta: Result<JsonElement> = try {
                val accessToken = sessionManager.getAccessToken()
                if (accessToken == null) {
                    Result.failure(IllegalStateException("No hay sesión"))
                } else {
                    val body = gson.toJson(payload).toRequestBody(jsonMediaType)

                    val request = Request.Builder()
                        .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_vista_previa_pago")
                        .header("apikey", Config.SUPABASE_ANON_KEY)
                        .header("Authorization", "Bearer $accessToken")
                        .post(body)
                        .build()

                    val response = client.newCall(request).execute()
                    val responseBody = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        Result.failure(IOException(parseError(responseBody, "Error en rpc_vista_previa_pago")))
                    } else {
                        // Parsed into a generic JsonElement, so VistaPreviaPagoTexto.interpretar
                        // can inspect whatever shape arrives.
                        Result.success(gson.fromJson(responseBody, JsonElement::class.java))
                    }
                }
            } catch (e: Exception) {
                // A failure from this stage passes through mapCatching unchanged; only a success
                // is interpreted.
                Result.failure(ErroresDeRed.traducir(e))
            }
            // Un formato inesperado termina como Result.failure.
            respuesta.mapCatching { VistaPreviaPagoTexto.interpretar(it) }
        }

    suspend fun fetchEscaleraNiveles(): Result<EscaleraNiveles> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
            // Uses if/else on the token instead of an early return; without a session the result
            // is the same failure.
            if (accessToken == null) {
                Result.failure(IllegalStateException("No hay sesión"))
            } else {
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)

                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_escalera_de_niveles")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(responseBody, "Error en rpc_escalera_de_niveles")))
                } else {
                    // The 2xx body is decoded into EscaleraNiveles.
                    Result.success(gson.fromJson(responseBody, EscaleraNiveles::class.java))
                }
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    suspend fun fetchMisActivos(): Result<List<ActivoMio>> = withContext(Dispatchers.IO) {
        // Decodes an array of ActivoMio through Result-typed branches. listarMisActivos reads the
        // same RPC through rpcCrudo and ActivosLogica instead.
        val respuesta: Result<Array<ActivoMio>> = try {
            val accessToken = sessionManager.getAccessToken()
            if (accessToken == null) {
                Result.failure(IllegalStateException("No hay sesión"))
            } else {
                val body = gson.toJson(emptyMap<String, Any>()).toRequestBody(jsonMediaType)

                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mis_activos")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(responseBody, "Error en rpc_mis_activos")))
                } else {
                    Result.success(gson.fromJson(responseBody, Array<ActivoMio>::class.java))
                }
            }
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
        // Converts a successful array into a List; a failure is left as it is.
        respuesta.map { it.toList() }
    }


    // ===================================================================
    // ACTIVOS ASIGNADOS AL CELULAR
    // ===================================================================

    /**
     * Confirma la recepción de un activo llamando directamente a
     * rpc_confirmar_recepcion_activo y devuelve la respuesta ya parseada.
     */
    suspend fun confirmarRecepcionActivo(assignmentId: String): Result<RespuestaActivo> =
        withContext(Dispatchers.IO) {
            // The assignment id is the only argument sent.
            val cuerpo = mapOf("p_assignment_id" to assignmentId)
            try {
                val token = sessionManager.accessToken
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                val json = gson.toJson(cuerpo)
                val request = Request.Builder()
                    .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_confirmar_recepcion_activo")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .post(json.toRequestBody(jsonMediaType))
                    .build()
                val response = client.newCall(request).execute()
                val respuesta = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Result.failure(IOException(parseError(respuesta, "Error en rpc_confirmar_recepcion_activo")))
                } else {
                    // Decoded into RespuestaActivo. confirmarQueRecibi calls the same RPC but
                    // returns only the message text.
                    Result.success(gson.fromJson(respuesta, RespuestaActivo::class.java))
                }
            } catch (e: Exception) {
                Result.failure(ErroresDeRed.traducir(e))
            }
        }

    /** Lista los activos asignados al usuario de la sesión. */
    suspend fun listarMisActivos(): Result<List<ActivoMio>> =
        withContext(Dispatchers.IO) {
            // A null payload makes rpcCrudo send "{}"; the raw RespuestaRpc is then judged by
            // ActivosLogica.
            val rpc = rpcCrudo("rpc_mis_activos", null)
            // A non-null message from ActivosLogica.mensajeDeError becomes the failure text; null
            // means the body can be read.
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.MIS_ACTIVOS)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            // leerLista returns null for a body it cannot read, which becomes a generic retry
            // message.
            val lista = ActivosLogica.leerLista(rpc.cuerpo)
            if (lista != null) {
                Result.success(lista)
            } else {
                Result.failure(IOException("No se pudo cargar. Inténtalo de nuevo en un momento."))
            }
        }

    /** Lista los activos de un asesor leyéndolos de su expediente personal. */
    suspend fun listarActivosDeAsesor(agentId: String): Result<List<ActivoMio>> =
        withContext(Dispatchers.IO) {
            // The agent's assets come from rpc_expediente_personal, so they are read with
            // leerDelExpediente rather than leerLista.
            val rpc = rpcCrudo("rpc_expediente_personal", mapOf("p_agent_id" to agentId))
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.DE_UN_ASESOR)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            // A body that leerDelExpediente cannot read yields null and the same generic retry
            // message as listarMisActivos.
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
            // Error detection uses the CONFIRMAR context of ActivosLogica.mensajeDeError.
            val rpc = rpcCrudo("rpc_confirmar_recepcion_activo", mapOf("p_assignment_id" to assignmentId))
            val error = ActivosLogica.mensajeDeError(rpc, ActivosLogica.Contexto.CONFIRMAR)
            if (error != null) {
                return@withContext Result.failure(IOException(error))
            }
            // When the body has no message, a fixed confirmation text is returned instead.
            Result.success(
                ActivosLogica.leerMensajeConfirmacion(rpc.cuerpo)
                    ?: "Confirmado: queda en tu expediente que lo recibiste"
            )
        }


    /** "Cerrar sesión" del servidor: revoca ESTA sesión en Supabase. Es best-effort,
     * por eso va en un try/catch suelto y SIN reintentos. Scope "local" = solo esta sesión.
     *
     * TIMEOUT CORTO: se usa un clon del cliente con callTimeout de 8 s para que la
     * llamada no quede colgada. */
    fun cerrarSesionEnServidor(accessToken: String?) {
        // Not a suspend function: it blocks the calling thread for up to 8 seconds, so it has to
        // be called off the main thread. A null or blank token returns without contacting the
        // server.
        if (accessToken.isNullOrBlank()) return
        try {
            val req = Request.Builder()
                .url(Config.SUPABASE_URL + "/auth/v1/logout?scope=local")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer " + accessToken)
                .post("{}".toRequestBody(jsonMediaType)).build()
            // The clone shares the base client's pool and authenticator. callTimeout caps the
            // whole call, connect included.
            val clonCorto = client.newBuilder()
                .callTimeout(8, TimeUnit.SECONDS)
                .build()
            // The response is closed unread; its outcome is not used.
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
        // The lock is held across both the check and the network call. A second caller waits and
        // then finds the already-rotated token instead of renewing again.
        synchronized(CERROJO_RENOVACION) {
            // El token ya fue rotado por otro cliente mientras esperábamos el cerrojo
            // → la sesión actual es nueva. No volver a llamar al servidor.
            val actual = sessionManager.accessToken
            // Example: the request failed with token "A" while the store now holds "B" → returns
            // true with no network call, and the authenticator replays with "B". When
            // tokenQueFallo is null this shortcut does not apply.
            if (tokenQueFallo != null && actual != null && actual != tokenQueFallo) return true

            // With no stored refresh token there is nothing to renew. The authenticator then gives
            // up and the 401 reaches the caller.
            val refresh = sessionManager.refreshToken ?: return false
            return try {
                val body = gson.toJson(mapOf("refresh_token" to refresh)).toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url(Config.SUPABASE_URL + "/auth/v1/token?grant_type=refresh_token")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .post(body).build()
                // Sent without an Authorization header; the refresh token in the body is the
                // credential.
                val resp = client.newCall(req).execute()
                val raw = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // An empty success body is treated as a failed renewal and leaves the session
                    // untouched.
                    val r = gson.fromJson(raw, AuthResponse::class.java) ?: return false
                    // Both tokens are replaced together, so the next renewal uses the new refresh
                    // token and the lock check above sees the new access token.
                    sessionManager.updateTokens(r.accessToken, r.refreshToken)
                    true
                } else if (SesionVencida.esDefinitivo(resp.code)) {
                    // ¿Otro proceso rotó el token mientras tanto?
                    // Solo cerrar si el refresh_token sigue siendo el que falló.
                    if (sessionManager.refreshToken == refresh) {
                        // The fingerprint is dropped before the session is cleared, so biometric
                        // login cannot reuse the rejected refresh token.
                        sessionManager.olvidarHuella()
                        sessionManager.clearSession()
                        // Avisar que la sesión venció.
                        SesionVencida.avisar()
                    }
                    // Returns false whether or not the session was cleared. The authenticator then
                    // returns null and the caller sees the 401.
                    false
                } else {
                    // Fallo no definitivo: NO cerramos sesión.
                    false
                }
            } catch (_: Throwable) {
                // Network and parse exceptions leave the session untouched and report false.
                false
            }
        }
    }

    /** Mi nivel y progreso de gamificación — RPC rpc_mi_nivel(). */
    suspend fun fetchMiNivel(): Result<MiNivel> = withContext(Dispatchers.IO) {
        // This call reads the token through the accessToken property and catches Throwable, so
        // configuration errors show the badly-built-app message.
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
            // The 2xx body is decoded into MiNivel.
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
            // Decodes the same MiEstadoAgente that the login gate reads, and refreshes the cached
            // franchise from it just as completarSesion does.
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
            // limite defaults to 30, the same value fetchNotificationsSobre sends.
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
            // An empty success body becomes an empty MisAlertas instead of null.
            Result.success(gson.fromJson(raw, MisAlertas::class.java) ?: MisAlertas())
        } catch (e: Throwable) { Result.failure(traducirFallo(e)) }
    }

    /**
     * Revisa si hay una versión más nueva de la app (rpc_app_check_update).
     * Devuelve el JSON crudo.
     */
    suspend fun consultarActualizacion(
        versionCode: Int,
        versionName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // Sends the fixed app name "asesor", the build's version code and name, and the
            // device's Android SDK level from Build.VERSION.SDK_INT.
            val bodyJson = gson.toJson(
                mapOf(
                    "p_app" to "asesor",
                    "p_version_code" to versionCode,
                    "p_version_name" to versionName,
                    "p_sdk" to Build.VERSION.SDK_INT
                )
            )
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_app_check_update")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(bodyJson.toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // The error text holds only the RPC name and the HTTP status, e.g.
                // "rpc_app_check_update 500"; the body is not parsed.
                return@withContext Result.failure(IOException("rpc_app_check_update ${response.code}"))
            }
            // The raw JSON is returned undecoded, leaving its interpretation to the caller.
            Result.success(responseBody)
        } catch (e: Throwable) {
            // Catches Throwable but passes it to ErroresDeRed.traducir, not traducirFallo.
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Marca como leidas las alertas no leidas del asesor autenticado (rpc_marcar_alertas_leidas).
     * Devuelve cuantas se marcaron.
     */
    suspend fun marcarAlertasLeidas(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_marcar_alertas_leidas")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "No se pudieron marcar las alertas")))
            }
            // A body that is not a JSON object throws and becomes a failure. A missing marcadas
            // field counts as 0.
            val json = JsonParser.parseString(responseBody).asJsonObject
            Result.success(json.get("marcadas")?.asInt ?: 0)
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    /**
     * Obtiene la ruta sugerida del día para el asesor (vía RPC rpc_mi_ruta_hoy).
     * La posición solo se envía si vienen ambas coordenadas.
     */
    suspend fun fetchRutaHoy(
        lat: Double?,
        lng: Double?
    ): Result<RutaDelDia> = withContext(Dispatchers.IO) {
        try {
            val accessToken = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // The position is sent only as a pair. If either coordinate is missing, both are left
            // out and the body is "{}".
            val params = mutableMapOf<String, Any?>()
            if (lat != null && lng != null) {
                params["p_lat"] = lat
                params["p_lng"] = lng
            }

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_mi_ruta_hoy")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $accessToken")
                .post(gson.toJson(params).toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(responseBody, "No se pudo cargar tu ruta")))
            }

            val ruta = gson.fromJson(responseBody, RutaDelDia::class.java)
            // A null parse result becomes an empty RutaDelDia.
            Result.success(ruta ?: RutaDelDia())
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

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
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))

            // Typed <String, Any>, so no null can be put in; optional values are added only when
            // present. Example: nota " hola ", no promise date, lat 1.0 and lng 2.0 → p_client_id,
            // p_resultado, p_nota "hola", p_lat and p_lng.
            val body = mutableMapOf<String, Any>(
                "p_client_id" to clientId,
                "p_resultado" to resultado
            )
            if (!nota.isNullOrBlank()) body["p_nota"] = nota.trim()
            // The promise date is sent untrimmed, unlike the note.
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

            val resp = client.newCall(req).execute()
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful)
                return@withContext Result.failure(
                    IOException(parseError(raw, "No se pudo registrar la visita"))
                )
            // The success body has to be a JSON object. Its mensaje is returned if present,
            // otherwise a default confirmation.
            val obj = JsonParser.parseString(raw).asJsonObject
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
            // An empty success body becomes an empty CobrosDelDia.
            Result.success(gson.fromJson(raw, CobrosDelDia::class.java) ?: CobrosDelDia())
        } catch (e: Throwable) {
            Result.failure(traducirFallo(e))
        }
    }

    // Traduce el cuerpo de error del servidor a un mensaje legible para el usuario.
    internal fun parseError(raw: String, fallback: String): String {
        // Parse and type errors both land in the catch. A body that is empty, plain text or a JSON
        // array returns fallback directly.
        return try {
            // asJsonObject throws for non-object bodies. The JWT-expired text check further down
            // therefore applies only to bodies that are JSON objects.
            val obj = JsonParser.parseString(raw).asJsonObject
            // error_code is checked before code. A numeric code value is still read as text
            // through asString.
            val code = (obj.get("error_code") ?: obj.get("code"))?.asString ?: ""
            val friendly = when {
                // contains matching lets a code embedded in a longer string still match.
                code.contains("invalid_credentials") -> "Correo o contraseña incorrectos."
                code.contains("email_not_confirmed") -> "Tu correo no está confirmado. Avísale a tu supervisor."
                code.contains("user_already_exists") -> "Ya existe una cuenta con ese correo."
                code.contains("weak_password") -> "La contraseña es muy corta: usa al menos 10 caracteres."
                code.contains("over_request_rate_limit") ||
                    code.contains("over_email_send_rate_limit") ->
                    "Demasiados intentos seguidos. Espera un minuto y vuelve a intentar."
                // PostgREST codes are compared exactly, except PGRST301, which uses contains like
                // the auth codes.
                code == "PGRST202" -> "Al servidor le falta una actualización. Avísale a la oficina."
                // 42501 is PostgreSQL's insufficient_privilege SQLSTATE.
                code == "42501" -> "Tu cuenta no tiene permiso para esto."
                code.contains("PGRST301") || code.contains("bad_jwt") ->
                    "Tu sesión vencio. Vuelve a entrar con tu correo y contraseña."
                // 23505 is PostgreSQL's unique_violation SQLSTATE.
                code == "23505" -> "Ese dato ya está registrado."
                else -> null
            }
            // Red de seguridad: si el cuerpo menciona un JWT expirado, se avisa de la sesión
            // vencida por encima de cualquier otro mensaje.
            if (raw.contains("JWT expired", ignoreCase = true) ||
                raw.contains("token is expired", ignoreCase = true)) {
                "Tu sesión vencio. Vuelve a entrar con tu correo y contraseña."
            } else {
                // Without a mapped code, the server's own text is tried in order: message, msg,
                // error_description, hint. Example: {"code":"23505","message":"duplicate key"}
                // returns "Ese dato ya está registrado."; {"message":"boom"} returns "boom".
                friendly
                    ?: obj.get("message")?.asString
                    ?: obj.get("msg")?.asString
                    ?: obj.get("error_description")?.asString
                    ?: obj.get("hint")?.asString
                    ?: fallback
            }
        } catch (e: Exception) {
            // Catches Exception only; the caller's fallback is the result for unreadable bodies.
            fallback
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Pendientes de aval — vía RPC `rpc_equipo_pendientes_de_aval`.
    // ─────────────────────────────────────────────────────────────────────
    suspend fun fetchPorAvalar(limite: Int = 100, soloContar: Boolean = false): Result<PendientesDeAval> =
        withContext(Dispatchers.IO) {
            // soloContar is sent as p_solo_contar. The reply is decoded into the same
            // PendientesDeAval in both cases.
            val rpc = rpcCrudo(
                "rpc_equipo_pendientes_de_aval",
                mapOf("p_limite" to limite, "p_solo_contar" to soloContar)
            )
            // AvalesLogica.mensajeDeError inspects the raw answer first; the body is parsed only
            // when it returns null.
            val error = AvalesLogica.mensajeDeError(rpc)
            if (error != null) return@withContext Result.failure(IOException(error))
            try {
                // A null parse result becomes an empty PendientesDeAval. A parse exception gets a
                // generic retry message.
                Result.success(gson.fromJson(rpc.cuerpo, PendientesDeAval::class.java) ?: PendientesDeAval())
            } catch (e: Exception) {
                Result.failure(IOException("No se pudo completar. Inténtalo de nuevo en un momento."))
            }
        }


    /** Avala un gasto pendiente. */
    suspend fun avalarGasto(gastoId: String, nota: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Approval and rejection share rpc_pre_gasto_resolver; p_aprobar true marks approval, and
        // the trimmed note travels as p_motivo.
        val params = mapOf(
            "p_id" to gastoId,
            "p_aprobar" to true,
            "p_motivo" to nota.trim(),
        )
        resultadoDeAccion(rpcCrudo("rpc_pre_gasto_resolver", params))
    }

    /** Rechaza un gasto pendiente con el motivo indicado. */
    suspend fun rechazarGasto(gastoId: String, motivo: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Same RPC as avalarGasto, with p_aprobar false; the trimmed reason is sent as p_motivo.
        val params = mapOf(
            "p_id" to gastoId,
            "p_aprobar" to false,
            "p_motivo" to motivo.trim(),
        )
        resultadoDeAccion(rpcCrudo("rpc_pre_gasto_resolver", params))
    }

    /**
     * Avala (o rechaza, con [avalar]=false) una solicitud de gracia, con una [nota].
     */
    suspend fun avalarGracia(solicitudId: String, avalar: Boolean, nota: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // avalar carries both outcomes through p_aval; the note is trimmed before sending.
            val params = mapOf(
                "p_request_id" to solicitudId,
                "p_aval" to avalar,
                "p_nota" to nota.trim(),
            )
            resultadoDeAccion(rpcCrudo("rpc_gracia_avalar", params))
        }

    /** Éxito, o el mensaje de error de la respuesta como fallo. */
    internal fun resultadoDeAccion(r: RespuestaRpc): Result<Unit> {
        // Only AvalesLogica decides success. The response body is not parsed, so an answer it
        // accepts yields Unit.
        val error = AvalesLogica.mensajeDeError(r)
        return if (error != null) Result.failure(IOException(error)) else Result.success(Unit)
    }


    /** Cierre de caja del supervisor. */
    suspend fun fetchMiCierreSupervisor(): Result<MiCierreSupervisor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
            // The RPC takes no arguments; an empty map becomes "{}".
            val body = gson.toJson(emptyMap<String, Any>())
                .toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_mi_cierre_de_caja")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val json = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(json, "Error en rpc_supervisor_mi_cierre_de_caja")))
            }
            // The 2xx body is decoded into MiCierreSupervisor.
            Result.success(gson.fromJson(json, MiCierreSupervisor::class.java))
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /**
     * Consulta si el supervisor puede trabajar (rpc_supervisor_puede_trabajar).
     */
    suspend fun fetchPuedeTrabajarSupervisor(): Result<PuedeTrabajarCierre> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            val json = gson.toJson(emptyMap<String, Any>())
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_puede_trabajar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_supervisor_puede_trabajar")))
            }

            // Decodes PuedeTrabajarCierre, a different type from the EstadoCorte used by the
            // agent-side check.
            val status = gson.fromJson(respBody, PuedeTrabajarCierre::class.java)
            Result.success(status)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Lista los cierres del supervisor; [dias] se envía como p_dias.
     */
    suspend fun fetchCierresSupervisor(dias: Int = 30): Result<CierresSupervisor> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            // dias defaults to 30. Example: fetchCierresSupervisor(7) sends {"p_dias":7}.
            val payload = mapOf("p_dias" to dias)
            val json = gson.toJson(payload)
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_supervisor_cierres_listar")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_supervisor_cierres_listar")))
            }

            // The 2xx body is decoded into CierresSupervisor.
            val data = gson.fromJson(respBody, CierresSupervisor::class.java)
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }

    /**
     * Obtiene el efectivo por justificar del equipo del supervisor.
     */
    suspend fun fetchEfectivoPorJustificar(): Result<EfectivoPorJustificarEquipo> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getAccessToken() ?: return@withContext Result.failure(
                IllegalStateException("No hay sesión")
            )

            val json = gson.toJson(emptyMap<String, Any>())
            val body = json.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${Config.SUPABASE_URL}/rest/v1/rpc/rpc_efectivo_por_justificar_equipo")
                .header("apikey", Config.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val respBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException(parseError(respBody, "Error en rpc_efectivo_por_justificar_equipo")))
            }

            // The 2xx body is decoded into EfectivoPorJustificarEquipo.
            val data = gson.fromJson(respBody, EfectivoPorJustificarEquipo::class.java)
            Result.success(data)
        } catch (e: Exception) {
            Result.failure(ErroresDeRed.traducir(e))
        }
    }


    /**
     * Sube el JPG del cierre al Storage de evidencias (x-upsert: false) y devuelve
     * la ruta del objeto. La ruta lleva timestamp, así cada subida crea un objeto nuevo.
     */
    suspend fun subirFotoCierre(cual: FotoCierre, bytes: ByteArray): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getAccessToken()
                    ?: return@withContext Result.failure(IllegalStateException("No hay sesión"))
                // The uid from the token's sub claim places each supervisor's photos in a folder
                // of their own.
                val uid = authUid()
                    ?: return@withContext Result.failure(IllegalStateException("Tu sesión no es válida. Vuelve a entrar."))
                // Example: uid "u1", clave "k" and currentTimeMillis 123 give
                // cierre-caja/u1/k-123.jpg in the evidencias bucket.
                val ruta = "cierre-caja/$uid/${cual.clave}-${System.currentTimeMillis()}.jpg"
                val req = Request.Builder()
                    .url("${Config.SUPABASE_URL}/storage/v1/object/evidencias/$ruta")
                    .header("apikey", Config.SUPABASE_ANON_KEY)
                    .header("Authorization", "Bearer $token")
                    .header("x-upsert", "false")
                    .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                    .build()
                // return@withContext inside use is a non-local return from an inline lambda; use
                // still closes the response before the method returns.
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // CajaSupervisorLogica.mensajeSubida builds the message from the status code
                    // and the body, not through parseError.
                    if (!resp.isSuccessful) {
                        return@withContext Result.failure(
                            IOException(CajaSupervisorLogica.mensajeSubida(resp.code, body))
                        )
                    }
                    Result.success(ruta)
                }
            } catch (e: Throwable) {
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
