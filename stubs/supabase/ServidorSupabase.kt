/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * the HTTP server (auth, REST, RPC dispatch, storage, realtime websocket) and its control entry points.
 */
package stubs.supabase

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory

/** One RPC call: its JSON arguments and the caller (system_users row; null when anonymous). */
class Llamada(val a: Map<String, Any?>, val yo: Fila?, val sub: String? = null) {
    fun s(k: String): String? = (a[k] as? Number)?.let { linkedMapOf<String, Any?>("v" to it).s("v") } ?: (a[k] as? String)?.trim()?.takeIf { it.isNotEmpty() }
    fun d(k: String): Double? = when (val v = a[k]) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
    fun i(k: String): Int? = d(k)?.toInt()
    fun b(k: String): Boolean = a[k] == true || a[k] == "true"
    fun req(k: String): String = s(k) ?: negocio("Falta el dato ${k.removePrefix("p_")}.")
    val usuario: Fila get() = yo ?: sinPermiso("Tu cuenta no está registrada en el sistema de Zion.")
    val agente: Fila get() = agenteDeUsuario(usuario["id"]) ?: sinPermiso("Esta función es solo para asesores.")
    fun supervisor(): Fila = usuario.also { if (it["role"] != "supervisor") sinPermiso("Esta función es solo para supervisores.") }
    /** An agent of the calling supervisor's team. */
    fun delEquipo(agentId: String?): Fila {
        val a = agente(agentId ?: negocio("Falta el asesor.")) ?: negocio("Ese asesor no existe.")
        if (a["supervisor_id"] != supervisor()["id"]) sinPermiso("Ese asesor no es de tu equipo.")
        return a
    }
    /** The agent this call is about: p_agent_id (own or supervised) or the caller itself. */
    fun agenteObjetivo(k: String = "p_agent_id"): Fila {
        val id = s(k) ?: return agente
        if (!puedeVerAgente(usuario, id)) sinPermiso("Ese asesor no es de tu equipo.")
        return agente(id)!!
    }
}

val RPCS = HashMap<String, (Llamada) -> Any?>()
val RPC_ANONIMAS = mutableSetOf<String>()
fun rpc(nombre: String, anonima: Boolean = false, f: (Llamada) -> Any?) { RPCS[nombre] = f; if (anonima) RPC_ANONIMAS += nombre }

object ServidorSupabase {
    private const val SECRETO = "zion-stub-secret-no-usar-en-produccion"
    private val ANON = jwt(mapOf("iss" to "supabase-stub", "role" to "anon", "iat" to 1700000000, "exp" to 4102444800L))
    private var app: Javalin? = null
    var url = ""
        private set
    /** The same server over TLS (the app downloads its update only from an https address). */
    var urlSegura = ""
        private set
    private const val CLAVE_TLS = "zion-stub-tls"
    /** A self-signed key for 127.0.0.1, made once per run with the JDK's keytool. */
    private val almacen by lazy {
        File.createTempFile("stub-tls", ".p12").apply {
            delete(); deleteOnExit()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", path, "-storepass", CLAVE_TLS)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        }
    }
    /** The keystore (its path, and [claveTls]) that a client trusts to reach [urlSegura]. */
    @JvmStatic fun almacenTls(): String = almacen.path
    @JvmStatic fun claveTls(): String = CLAVE_TLS

    private class Acceso(val sub: String, var exp: Long, val sesion: String)
    private val accesos = ConcurrentHashMap<String, Acceso>()
    private val refrescos = ConcurrentHashMap<String, Pair<String, String>>()   // refresh token → (auth user id, session id)
    private val sockets = ConcurrentHashMap<WsContext, MutableSet<String>>()

    @JvmStatic fun anonKey(): String = ANON

    @JvmStatic @JvmOverloads @Synchronized fun iniciar(puerto: Int = 0): String {
        app?.let { return url }
        if (RPCS.isEmpty()) { registrarSesion(); registrarRuta(); registrarAgenda(); registrarCaja(); registrarEntregas(); registrarPerfil(); registrarPostulacion(); registrarSupervisor(); cargarSemilla() }
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
        val j = Javalin.create {
            it.showJavalinBanner = false; it.startupWatcherEnabled = false
            it.jetty.addConnector { server, http -> ServerConnector(server, HttpConnectionFactory(http)).apply { host = "127.0.0.1"; port = puerto } }
            it.jetty.addConnector { server, http ->
                ServerConnector(server, SslContextFactory.Server().apply { keyStorePath = almacen.path; keyStorePassword = CLAVE_TLS }, HttpConnectionFactory(http))
                    .apply { host = "127.0.0.1"; port = 0 }
            }
        }
        rutas(j)
        j.start("127.0.0.1", puerto)
        val (tls, plano) = j.jettyServer()!!.server().connectors.filterIsInstance<ServerConnector>()
            .partition { it.connectionFactories.any { f -> f is SslConnectionFactory } }
        app = j; url = "http://127.0.0.1:${plano.first().localPort}"
        urlSegura = "https://127.0.0.1:${tls.first().localPort}"
        return url
    }

    @JvmStatic @Synchronized fun detener() { app?.stop(); app = null; sockets.clear() }

    @JvmStatic fun reiniciar() {
        synchronized(Db) { accesos.clear(); refrescos.clear(); cargarSemilla() }
        sockets.forEach { (ws, temas) -> temas.forEach { empujar(ws, it, "poll") } }
    }

    @JvmStatic fun vencerSesiones() { accesos.values.forEach { it.exp = 0 }; refrescos.clear() }

    /** Expires only the access tokens (refresh tokens keep working): the app's refresh-and-retry path. */
    @JvmStatic fun vencerAccesos() { accesos.values.forEach { it.exp = 0 } }

    /** How many live sockets are joined to that user's alert topic (for test assertions). */
    @JvmStatic fun oyentes(email: String): Int = synchronized(Db) {
        val topic = "realtime:" + tema(Db.t("system_users").find { it["email"] == email }?.get("id"))
        sockets.count { topic in it.value }
    }

    /** Rows of a table as JSON (for test assertions). */
    @JvmStatic fun filas(tabla: String): String = synchronized(Db) { gson.toJson(Db.t(tabla)) }

    /** Inserts an alert for the user with that email (pushes "poll" to its realtime topic); returns the alert id. */
    @JvmStatic fun crearAlerta(email: String, titulo: String, severidad: String): String = synchronized(Db) {
        val u = Db.t("system_users").find { it["email"] == email } ?: error("No existe $email")
        alertar(u["id"], titulo, titulo, severidad, "prueba", agentId = u["agent_id"])["id"] as String
    }

    /** A client reports a payment in cash from its own app: the report and an alert to its collector; returns the report id. */
    @JvmStatic fun reportarPago(clientId: String, monto: Double): String = synchronized(Db) {
        val cl = cliente(clientId) ?: error("No existe $clientId")
        val ag = agente(cl["agent_id"])!!
        val al = alertar(ag["user_id"], "Pago reportado", "${cl["nombre"]} reportó un pago de ${r2(monto)} USD en efectivo.", "warning",
            "payment_report_requested", cl["id"], ag["id"])
        Db.nueva("reported_payments", "client_id" to cl["id"], "loan_id" to prestamoVivo(cl["id"])?.get("id"), "agent_id" to ag["id"], "monto" to monto,
            "moneda" to "USD", "forma" to "efectivo", "reportado_at" to ahora(), "estado" to "pendiente", "alert_id" to al["id"])["id"] as String
    }

    private fun cargarSemilla() {
        val nombre = "semilla.json"
        val desdeClase = runCatching { File(ServidorSupabase::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
        val candidatos = listOfNotNull(System.getProperty("supabase.semilla")?.let(::File), File("stubs/supabase/$nombre"),
            desdeClase?.parentFile?.parentFile?.let { File(it, "stubs/supabase/$nombre") })
        val archivo = candidatos.firstOrNull { it.isFile } ?: error("No encuentro $nombre (probé $candidatos)")
        Db.cargar(archivo)
        Db.alInsertar = { tabla, f -> if (tabla == "alerts") avisar(f["user_id"], "poll") }
    }

    // ── tokens ────────────────────────────────────────────────────────────────────────────────
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun jwt(payload: Map<String, Any?>): String {
        val cuerpo = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(gson.toJson(payload).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SECRETO.toByteArray(), "HmacSHA256")) }
        return cuerpo + "." + b64(mac.doFinal(cuerpo.toByteArray()))
    }

    private fun sesionNueva(au: Fila, sesion: String = UUID.randomUUID().toString()): Map<String, Any?> {
        val ahora = System.currentTimeMillis() / 1000
        val token = jwt(mapOf("aud" to "authenticated", "exp" to ahora + 3600, "iat" to ahora, "sub" to au["id"], "email" to au["email"],
            "role" to "authenticated", "session_id" to sesion, "jti" to UUID.randomUUID().toString()))
        accesos[token] = Acceso(au["id"] as String, ahora + 3600, sesion)
        val refresh = UUID.randomUUID().toString().replace("-", "").take(22)
        refrescos[refresh] = au["id"] as String to sesion
        return mapOf("access_token" to token, "token_type" to "bearer", "expires_in" to 3600, "expires_at" to ahora + 3600,
            "refresh_token" to refresh, "user" to mapOf("id" to au["id"], "aud" to "authenticated", "role" to "authenticated",
                "email" to au["email"], "created_at" to au["created_at"]))
    }

    private fun errorAuth(status: Int, codigo: String, msg: String): Nothing =
        throw Falla(status, mapOf("code" to status, "error_code" to codigo, "msg" to msg))

    /** The caller's auth user id from the Bearer token; null when anonymous (no token or the anon key). */
    private fun sub(ctx: Context): String? {
        val t = ctx.header("Authorization")?.removePrefix("Bearer")?.trim()
        if (t.isNullOrEmpty() || t == ANON) return null
        // A token counts as valid only if this run issued it and it is still held in memory; the
        // signature is never checked, so a properly signed JWT from an earlier run is still
        // rejected, unlike Supabase, which verifies the signature.
        val a = accesos[t] ?: throw Falla(401, mapOf("code" to "PGRST301", "details" to null, "hint" to null, "message" to "JWSError JWSInvalidSignature"))
        if (a.exp <= System.currentTimeMillis() / 1000) throw Falla(401, mapOf("code" to "PGRST301", "details" to null, "hint" to null, "message" to "JWT expired"))
        return a.sub
    }

    // ── routes ────────────────────────────────────────────────────────────────────────────────
    private fun cuerpo(ctx: Context): Map<String, Any?> = ctx.body().takeIf { it.isNotBlank() }
        ?.let { gson.fromJson<Map<String, Any?>>(it, object : TypeToken<Map<String, Any?>>() {}.type) } ?: emptyMap()
    private fun Context.json(status: Int, v: Any?) { status(status).contentType("application/json").result(gson.toJson(v)) }

    private fun rutas(j: Javalin) {
        j.before { ctx ->
            if (ctx.path().startsWith("/storage/v1/object/public/")) return@before
            val k = ctx.header("apikey") ?: ctx.queryParam("apikey")
            if (k == null) throw Falla(401, mapOf("message" to "No API key found in request", "hint" to "No `apikey` request header or url param was found."))
            if (k != ANON) throw Falla(401, mapOf("message" to "Invalid API key", "hint" to "Double check your Supabase `anon` or `service_role` API key."))
        }
        j.exception(Falla::class.java) { e, ctx -> ctx.json(e.status, e.cuerpo) }
        j.exception(com.google.gson.JsonSyntaxException::class.java) { _, ctx -> ctx.json(400, mapOf("code" to "PGRST102", "message" to "Empty or invalid json")) }
        j.exception(java.time.format.DateTimeParseException::class.java) { e, ctx -> ctx.json(400, mapOf("code" to "22007", "message" to "invalid input syntax for type timestamp: \"${e.parsedString}\"")) }
        j.exception(Exception::class.java) { e, ctx -> e.printStackTrace(); ctx.json(500, mapOf("code" to "XX000", "message" to (e.message ?: e.toString()))) }

        j.post("/auth/v1/token") { ctx -> synchronized(Db) {
            val b = cuerpo(ctx)
            when (ctx.queryParam("grant_type")) {
                "password" -> {
                    val au = Db.t("auth_users").find { it.s("email").equals((b["email"] as? String)?.trim(), true) }
                    if (au == null || au["password"] != b["password"]) errorAuth(400, "invalid_credentials", "Invalid login credentials")
                    ctx.json(200, sesionNueva(au))
                }
                "refresh_token" -> {
                    val (uid, ses) = refrescos.remove(b["refresh_token"] as? String ?: "")
                        ?: errorAuth(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    ctx.json(200, sesionNueva(Db.porId("auth_users", uid)!!, ses))
                }
                else -> errorAuth(400, "validation_failed", "unsupported_grant_type")
            }
        } }
        j.post("/auth/v1/signup") { ctx -> synchronized(Db) {
            val b = cuerpo(ctx)
            val email = (b["email"] as? String)?.trim()?.lowercase()
            val pass = b["password"] as? String
            if (email.isNullOrEmpty() || !email.contains("@")) errorAuth(400, "validation_failed", "Unable to validate email address: invalid format")
            if (pass == null || pass.length < 10) errorAuth(422, "weak_password", "Password should be at least 10 characters.")
            if (Db.t("auth_users").any { it.s("email").equals(email, true) }) errorAuth(422, "user_already_exists", "User already registered")
            ctx.json(200, sesionNueva(Db.nueva("auth_users", "email" to email, "password" to pass)))
        } }
        j.post("/auth/v1/recover") { ctx -> synchronized(Db) {
            // The recovery request is only stored as a row and no email goes out, unlike Supabase
            // Auth, which sends a recovery link.
            Db.nueva("recovery_requests", "email" to (cuerpo(ctx)["email"] as? String), "redirect_to" to ctx.queryParam("redirect_to"))
            ctx.json(200, emptyMap<String, Any>())
        } }
        j.post("/auth/v1/logout") { ctx ->
            val t = ctx.header("Authorization")?.removePrefix("Bearer")?.trim()
            val a = accesos[t ?: ""]
            if (a == null || a.exp <= System.currentTimeMillis() / 1000) errorAuth(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired")
            // Any scope query parameter is ignored: only the refresh tokens of this one session
            // are revoked, as with scope=local, whereas Supabase's default global scope ends every
            // session of the user.
            refrescos.entries.removeIf { it.value.second == a.sesion }
            ctx.status(204)
        }

        j.get("/rest/v1/{tabla}") { ctx -> synchronized(Db) {
            val tabla = ctx.pathParam("tabla")
            // Only the system_users table is served here; any other table gives a 404, whereas
            // PostgREST answers for every exposed table.
            if (tabla != "system_users") throw Falla(404, mapOf("code" to "PGRST205", "message" to "Could not find the table 'public.$tabla' in the schema cache"))
            val s = sub(ctx)
            val filtros = ctx.queryParamMap().filterKeys { it !in setOf("select", "order", "limit", "apikey") }
            val cols = ctx.queryParam("select")?.takeIf { it != "*" }?.split(",")?.map { it.trim() }
            // Only eq. filters are understood, and a filter with any other operator matches no
            // row; select picks columns, but order and limit are dropped without being applied,
            // unlike PostgREST, which supports the full operator set, ordering and limits.
            val filas = Db.t(tabla).filter { f -> f["auth_user_id"] == s && filtros.all { (k, v) -> v.first().startsWith("eq.") && f.s(k) == v.first().removePrefix("eq.") } }
            ctx.json(200, filas.map { f -> if (cols == null) f else cols.associateWith { f[it] } })
        } }

        j.post("/rest/v1/rpc/{fn}") { ctx ->
            val fn = ctx.pathParam("fn")
            val r = synchronized(Db) {
                val f = RPCS[fn] ?: throw Falla(404, mapOf("code" to "PGRST202", "details" to "Searched for the function public.$fn in the schema cache, but no matches were found.",
                    "hint" to null, "message" to "Could not find the function public.$fn without parameters in the schema cache"))
                val s = sub(ctx)
                val yo = s?.let { a -> Db.t("system_users").find { it["auth_user_id"] == a } }
                if (s == null && fn !in RPC_ANONIMAS) throw Falla(401, mapOf("code" to "42501", "details" to null, "hint" to null, "message" to "permission denied for function $fn"))
                f(Llamada(cuerpo(ctx), yo, s))
            }
            ctx.json(200, r)
        }

        val buckets = setOf("kyc", "agent-kyc", "kyc-documents", "evidencias", "app-updates")
        fun objeto(ruta: String): String {
            if (ruta.substringBefore('/') !in buckets) throw Falla(404, mapOf("statusCode" to "404", "error" to "Bucket not found", "message" to "Bucket not found"))
            return ruta
        }
        val subir = { ctx: Context -> synchronized(Db) {
            sub(ctx) ?: throw Falla(400, mapOf("statusCode" to "403", "error" to "Unauthorized", "message" to "new row violates row-level security policy"))
            val clave = objeto(ctx.pathParam("ruta"))
            if (clave in Db.archivos && ctx.header("x-upsert") != "true") throw Falla(409, mapOf("statusCode" to "409", "error" to "Duplicate", "message" to "The resource already exists"))
            Db.archivos[clave] = ctx.bodyAsBytes()
            ctx.json(200, mapOf("Key" to clave, "Id" to UUID.randomUUID().toString()))
        } }
        j.post("/storage/v1/object/<ruta>", subir)
        j.put("/storage/v1/object/<ruta>", subir)
        j.get("/storage/v1/object/<ruta>") { ctx -> synchronized(Db) {
            var ruta = ctx.pathParam("ruta")
            // Any bucket's object can be read through the public/ prefix with no token, unlike
            // Supabase Storage, which serves that path only for buckets marked public; the
            // authenticated path needs only a valid token here, with no row-level policy check.
            if (ruta.startsWith("public/")) ruta = ruta.removePrefix("public/")
            else { ruta = ruta.removePrefix("authenticated/"); sub(ctx) ?: throw Falla(400, mapOf("statusCode" to "404", "error" to "not_found", "message" to "Object not found")) }
            val bytes = Db.archivos[objeto(ruta)] ?: throw Falla(404, mapOf("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
            // The content type is guessed from the .apk ending, or else set to octet-stream,
            // rather than the type given at upload as in Supabase Storage.
            ctx.contentType(if (ruta.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream").result(bytes)
        } }

        j.ws("/realtime/v1/websocket") { ws ->
            ws.onConnect { c -> if (c.queryParam("apikey") != ANON) c.closeSession(4001, "invalid apikey") else sockets[c] = ConcurrentHashMap.newKeySet() }
            ws.onClose { c -> sockets.remove(c) }
            // Every message gets an ok reply with an empty response, and join payloads are never
            // checked; broadcasts sent by clients are not passed on to other sockets, so only
            // server-side pushes reach subscribers, unlike Supabase Realtime.
            ws.onMessage { c ->
                val m = JsonParser.parseString(c.message()).asJsonObject
                val topic = m.get("topic")?.asString ?: ""
                val ref = m.get("ref")?.takeIf { !it.isJsonNull }?.asString
                when (m.get("event")?.asString) {
                    "phx_join" -> sockets[c]?.add(topic)
                    "phx_leave" -> sockets[c]?.remove(topic)
                }
                c.send(gson.toJson(mapOf("topic" to topic, "event" to "phx_reply", "payload" to mapOf("status" to "ok", "response" to emptyMap<String, Any>()), "ref" to ref, "join_ref" to ref)))
            }
        }
    }

    // ── realtime ──────────────────────────────────────────────────────────────────────────────
    /** Topic name of a user's alert channel (what rpc_mi_aviso_alertas hands out). */
    fun tema(userId: Any?): String = "alertas-" + MessageDigest.getInstance("SHA-256").digest("$SECRETO/$userId".toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    private fun empujar(ws: WsContext, topic: String, evento: String) = runCatching {
        ws.send(gson.toJson(mapOf("topic" to topic, "event" to "broadcast", "payload" to mapOf("type" to "broadcast", "event" to evento, "payload" to mapOf("at" to ahora())), "ref" to null)))
    }

    /** Sends a broadcast [evento] to every socket joined to that user's topic; returns how many got it. */
    fun avisar(userId: Any?, evento: String): Int {
        val topic = "realtime:" + tema(userId)
        return sockets.filter { topic in it.value }.keys.count { empujar(it, topic, evento).isSuccess }
    }
}

fun main(args: Array<String>) {
    val url = ServidorSupabase.iniciar(args.getOrNull(0)?.toInt() ?: 54321)
    println("Supabase stand-in: $url")
    println("anon key: ${ServidorSupabase.anonKey()}")
    Db.t("auth_users").filter { it["password"] != null }.forEach { println("  ${it["email"]} / ${it["password"]}") }
    Thread.currentThread().join()
}
