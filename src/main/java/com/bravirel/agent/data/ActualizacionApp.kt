package com.bravirel.agent.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Actualización de la app por fuera de Play Store, bajo control de Zion.
 *
 * El backend entrega esta oferta:
 *   { actualizar, obligatoria, version_code, version_name, apk_url,
 *     apk_sha256, notas, min_version_code, consultar_en_horas }
 *
 * Resiliencia:
 *  - Si la consulta falla (sin red, backend caído, JSON roto), NO se toca el estado guardado:
 *    se consultará en la próxima ventana.
 *  - Un apk descargado solo se entrega al instalador si la oferta es válida (https, versión
 *    mayor, sha-256 con formato), el sha-256 del descargado coincide y la firma y el paquete
 *    coinciden con la app instalada.
 */
object ActualizacionApp {

    const val APP = "asesor"
    private const val TAG = "ZION_UPDATE"

    /** Tope duro de descarga: si el apk pesa más, se aborta sin instalar nada. */
    const val MAX_BYTES = 150L * 1024 * 1024

    // ---------------------------------------------------------------------------------------
    // Interpretación y validación (pura)
    // ---------------------------------------------------------------------------------------

    /** Lee la oferta tal cual viene del backend. Cualquier dato raro termina en campos
     *  neutros; las defensas reales (versión mayor, https, sha) viven en las funciones de abajo. */
    fun leer(json: String?): OfertaActualizacion? {
        // Null, blank, non-object or unparseable JSON gives null, and callers then keep their
        // saved state.
        if (json == null || json.isBlank()) return null
        val obj: JsonObject = try {
            val e = JsonParser.parseString(json)
            if (!e.isJsonObject) return null
            e.asJsonObject
        } catch (_: Exception) {
            return null
        }
        // A non-numeric value falls back to 12 h. NaN is handled below, and infinities are clamped
        // to the 1–72 h range.
        val horas = try {
            obj.get("consultar_en_horas")?.takeIf { !it.isJsonNull }
                ?.asDouble ?: HORAS_POR_DEFECTO
        } catch (_: Exception) {
            HORAS_POR_DEFECTO
        }
        return OfertaActualizacion(
            actualizar = leerBooleano(obj, "actualizar"),
            obligatoria = leerBooleano(obj, "obligatoria"),
            versionCode = leerEntero(obj, "version_code"),
            versionName = leerTexto(obj, "version_name"),
            apkUrl = leerTexto(obj, "apk_url"),
            apkSha256 = leerTexto(obj, "apk_sha256").lowercase(Locale.ROOT),
            notas = leerTexto(obj, "notas").ifBlank { null },
            minVersionCode = leerEntero(obj, "min_version_code"),
            consultarEnHoras = if (horas.isNaN()) HORAS_POR_DEFECTO
            else horas.coerceIn(HORAS_MIN, HORAS_MAX)
        )
    }

    /**
     * A field of the wrong type, such as an object or array, makes Gson throw and becomes "" here.
     * The same applies to 0 and false below.
     */
    private fun leerTexto(obj: JsonObject, clave: String): String = try {
        obj.get(clave)?.takeIf { !it.isJsonNull }?.asString ?: ""
    } catch (_: Exception) { "" }

    private fun leerEntero(obj: JsonObject, clave: String): Int = try {
        obj.get(clave)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    } catch (_: Exception) { 0 }

    private fun leerBooleano(obj: JsonObject, clave: String): Boolean = try {
        obj.get(clave)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    } catch (_: Exception) { false }

    /**
     * ¿Toca consultar el backend en esta apertura?
     * Sí si nunca se ha consultado; o si la app cambió de versión desde la última consulta;
     * o cuando se cumplieron las horas configuradas (12 por defecto). Un reloj que retrocede
     * también fuerza la consulta.
     */
    fun toca(
        ultimaConsultaMs: Long,
        versionConsultada: Int,
        versionActual: Int,
        ahoraMs: Long,
        cadaHoras: Double
    ): Boolean {
        // No previous query, or a different user's query was discarded by the caller.
        if (ultimaConsultaMs <= 0L) return true
        if (versionConsultada != versionActual) return true
        // A clock moving backwards would otherwise make the elapsed time negative and block
        // queries until it caught up.
        if (ahoraMs < ultimaConsultaMs) return true
        val horas = (if (cadaHoras.isNaN()) HORAS_POR_DEFECTO else cadaHoras)
            .coerceIn(HORAS_MIN, HORAS_MAX)
        // E.g. the default 12 h gives 43,200,000 ms. The clamp keeps this between 1 h and 72 h.
        val intervaloMs = (horas * 3_600_000.0).toLong()
        return ahoraMs - ultimaConsultaMs >= intervaloMs
    }

    /**
     * Una oferta es válida solo si: actualizar == true, version_code MAYOR al instalado,
     * version_name presente, apk_url con esquema https y host, y apk_sha256 con formato de
     * SHA-256 (64 hex). Cualquier otra cosa se trata como "no hay actualización": nunca se
     * instala a ciegas.
     */
    fun ofertaValida(o: OfertaActualizacion?, versionActual: Int): Boolean {
        if (o == null) return false
        if (!o.actualizar) return false
        if (o.versionCode <= versionActual) return false
        if (o.versionName.isBlank()) return false
        if (!urlSegura(o.apkUrl)) return false
        // Only lowercase hex matches. leer lowercases apk_sha256, so uppercase from the backend
        // still passes.
        if (!Regex("^[0-9a-f]{64}$").matches(o.apkSha256)) return false
        return true
    }

    /** ¿La URL es `https://host`? Rechaza http, otros esquemas, credenciales en el host
     *  o espacios. */
    fun urlSegura(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val resto = url.removePrefix("https://")
        // The host is everything before the first '/'. A port after ':' stays part of it.
        val host = resto.substringBefore('/')
        if (host.isEmpty() || host.contains('@') || url.contains(' ')) return false
        // Host solo con letras, dígitos, '.', '-' y ':'.
        return host.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == ':' }
    }

    /** Comparación segura de hashes (sin filtrar temporalmente cuánto coincide). */
    fun coincideSha(esperado: String, real: String): Boolean {
        val e = esperado.trim().lowercase(Locale.ROOT)
        val r = real.trim().lowercase(Locale.ROOT)
        // Blank or malformed hashes never match, even each other.
        if (e.length != 64 || r.length != 64) return false
        // Both sides are 64 chars here, so isEqual compares equal-length arrays and its time does
        // not depend on where the first mismatch is.
        return MessageDigest.isEqual(e.toByteArray(), r.toByteArray())
    }

    /** sha-256 hex en minúsculas de un archivo. */
    fun sha256Hex(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { entrada ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = entrada.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // Formats each byte as two unsigned hex digits (-1 gives "ff"), so 32 bytes give 64 chars
        // matching the regex in ofertaValida.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * La oferta guardada solo aplica si es del MISMO usuario que inició sesión. Así, en un
     * teléfono compartido, una actualización "obligatoria" pensada para otro asesor no lo
     * congela y, por la misma regla, no queda un puente para instalar la versión de otra
     * cuenta. Sin usuario, nada aplica.
     */
    fun mismoUsuario(guardado: String?, actual: String?): Boolean =
        !actual.isNullOrBlank() && guardado == actual

    /** Mensaje corto y humano para mostrar cuando la descarga/instalación falla. */
    fun mensajeDeError(e: Throwable): String = when (e) {
        is ActualizacionException -> e.message ?: "No se pudo actualizar."
        is UnknownHostException, is SocketTimeoutException, is ConnectException ->
            "Sin conexión. Inténtalo de nuevo cuando tengas internet."
        else -> "No se pudo descargar la actualización. Inténtalo de nuevo."
    }

    // ---------------------------------------------------------------------------------------
    // Estado guardado: última consulta y oferta
    // ---------------------------------------------------------------------------------------

    private const val HORAS_POR_DEFECTO = 12.0
    private const val HORAS_MIN = 1.0
    private const val HORAS_MAX = 72.0

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("zion_agent_actualizacion", Context.MODE_PRIVATE)

    fun versionInstalada(context: Context): Pair<Int, String> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info).toInt() to (info.versionName ?: "")
    }

    /** La oferta guardada lista para instalar, o null. Vale SOLO para el usuario que guardó
     *  la oferta. */
    fun ofertaGuardada(context: Context, usuario: String?): OfertaActualizacion? {
        // If the installed package info cannot be read, there is no offer.
        val codeActual = try { versionInstalada(context).first } catch (_: Exception) { return null }
        val preferences = prefs(context)
        // An offer saved under another user, or with no logged-in user, is ignored.
        if (!mismoUsuario(preferences.getString("upd_usuario", null), usuario)) return null
        val guardada = leer(preferences.getString("upd_oferta", "")) ?: return null
        return if (ofertaValida(guardada, codeActual)) guardada else null
    }

    /** ¿Toca actualizar antes de nada? Solo con la oferta guardada de ESTE usuario, marcada
     *  obligatoria y con versión mayor a la instalada. */
    fun esObligatoria(context: Context, usuario: String?): Boolean {
        val info = try { versionInstalada(context) } catch (_: Exception) { return false }
        val code = info.first
        val preferences = prefs(context)
        if (!mismoUsuario(preferences.getString("upd_usuario", null), usuario)) return false
        val guardada = leer(preferences.getString("upd_oferta", "")) ?: return false
        // Decided only from the saved obligatoria flag and the version code, without calling
        // ofertaValida.
        return guardada.obligatoria && guardada.versionCode > code
    }

    /** Consulta la versión en segundo plano al abrir la app (best-effort, silenciosa). */
    private val segundoPlano = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun revisarSiTocaEnSegundoPlano(context: Context, sesion: SessionManager, api: ApiClient) {
        val appContext = context.applicationContext
        // Uses the application context so the background job does not keep an activity alive.
        segundoPlano.launch { revisarSiToca(appContext, sesion, api) }
    }

    private val enCurso = AtomicBoolean(false)

    /**
     * Consulta la versión en el backend SI toca (según las horas configuradas o al cambiar de
     * versión instalada). Silenciosa y best-effort: si falla, se ignora y no se toca el estado
     * guardado (la próxima apertura reintenta). Guarda la última consulta y la oferta.
     */
    suspend fun revisarSiToca(
        context: Context,
        sesion: SessionManager,
        api: ApiClient,
        forzar: Boolean = false
    ): Boolean {
        // Una sola consulta a la vez.
        if (!enCurso.compareAndSet(false, true)) return false
        // The finally block clears the flag on every exit inside try, including the early returns.
        // The refusal above happens before try, so it never clears another call's flag.
        return try {
            val token = sesion.accessToken
            val usuario = sesion.userId
            if (token.isNullOrBlank() || usuario.isNullOrBlank()) return false

            val preferences = prefs(context)
            val (code, name) = versionInstalada(context)
            val ahora = System.currentTimeMillis()
            // Solo cuenta la última consulta del MISMO usuario de sesión: al cambiar de
            // usuario se consulta de inmediato.
            val mismoUsuario = mismoUsuario(preferences.getString("upd_usuario", null), usuario)
            val ultimaMs = if (mismoUsuario) preferences.getLong("upd_consultada_ms", 0L) else 0L
            // SharedPreferences has no double type, so the hours are stored as the raw bits of the
            // Double inside a Long.
            val horasGuardadas = Double.fromBits(
                preferences.getLong("upd_cada_horas", HORAS_POR_DEFECTO.toBits()))

            // El botón manual fuerza la consulta; la revisión de cada apertura no.
            val debeConsultar = forzar || toca(
                ultimaMs, preferences.getInt("upd_version_consultada", 0),
                code, ahora, horasGuardadas)
            if (!debeConsultar) return false

            // A failed request or unparseable reply returns before anything is written, leaving
            // the saved state as it was.
            val json = api.consultarActualizacion(code, name).getOrNull() ?: return false
            val oferta = leer(json) ?: return false

            // Stores the raw JSON, and readers parse it again with leer. apply() writes
            // asynchronously.
            preferences.edit()
                .putString("upd_usuario", usuario)
                .putString("upd_oferta", json)
                .putLong("upd_consultada_ms", ahora)
                .putInt("upd_version_consultada", code)
                .putLong("upd_cada_horas", oferta.consultarEnHoras.toBits())
                .apply()
            Log.i(TAG, "consulta de versión: actualizar=${oferta.actualizar} " +
                "obligatoria=${oferta.obligatoria} (próxima en ${oferta.consultarEnHoras} h)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo consultar la versión: ${e.message}")
            false   // silenciosa: la próxima apertura reintenta, no se toca el estado guardado
        } finally {
            enCurso.set(false)
        }
    }

    /**
     * Botón "Buscar actualizaciones". Fuerza la consulta sin esperar el intervalo y distingue
     * no haber podido consultar (SIN_RESPUESTA) de estar al día. Tiene su propio antirrebote
     * de 2 minutos.
     */
    suspend fun buscarAhora(context: Context, sesion: SessionManager, api: ApiClient): ResultadoBusqueda {
        val prefs = prefs(context)
        val ahora = System.currentTimeMillis()
        val ultimaManual = prefs.getLong("upd_manual_ms", 0L)
        if (!puedeBuscarManual(ultimaManual, ahora)) return ResultadoBusqueda.ESPERA
        // The timestamp is saved before querying, so a failed query also starts the 2-minute wait.
        prefs.edit().putLong("upd_manual_ms", ahora).apply()
        val consultó = revisarSiToca(context, sesion, api, forzar = true)
        // Also reached when another check is already running or there is no session, since
        // revisarSiToca returns false then.
        if (!consultó) return ResultadoBusqueda.SIN_RESPUESTA
        // ofertaGuardada validates again against the installed version, so an offer equal to or
        // older than the installed app counts as up to date.
        return if (ofertaGuardada(context, sesion.userId) != null) ResultadoBusqueda.HAY_NUEVA
        else ResultadoBusqueda.AL_DIA
    }

    /**
     * ESPERA means within the 2-minute wait. SIN_RESPUESTA means no query completed.
     */
    enum class ResultadoBusqueda { HAY_NUEVA, AL_DIA, ESPERA, SIN_RESPUESTA }

    /**
     * 120,000 ms is 2 minutes. A clock moving backwards allows the search at once.
     */
    fun puedeBuscarManual(ultimaManualMs: Long, ahoraMs: Long): Boolean =
        ultimaManualMs <= 0L || ahoraMs < ultimaManualMs || ahoraMs - ultimaManualMs >= 120_000L

    // ---------------------------------------------------------------------------------------
    // Descarga y verificación del apk oficial
    // ---------------------------------------------------------------------------------------

    /** Carpeta privada de la app para el apk descargado. */
    private fun carpeta(context: Context): File =
        File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * Its message is shown to the user as-is by mensajeDeError.
     */
    class ActualizacionException(mensaje: String) : Exception(mensaje)

    /**
     * Descarga el apk a un archivo temporal y lo verifica antes de soltarlo para instalar.
     * Se rechaza si la oferta no es válida o el tamaño supera el tope; y el archivo se borra
     * si el sha-256 no coincide, el paquete no es el de Zion, la versión no es mayor o la
     * firma no coincide con la app instalada. Bloqueante: llamar desde Dispatchers.IO.
     *
     * @param alAvanzar porcentaje 0..100 mientras descarga (no se llama si el servidor no dijo
     *  el tamaño).
     */
    fun descargarYVerificar(
        context: Context,
        oferta: OfertaActualizacion,
        alAvanzar: (Int) -> Unit
    ): File {
        val (versionActualCode, _) = versionInstalada(context)
        if (!ofertaValida(oferta, versionActualCode)) {
            throw ActualizacionException("La actualización no es válida. Inténtalo más tarde.")
        }
        val destino = File(carpeta(context), "zion-agente-${oferta.versionCode}.apk")
        val temporal = File(carpeta(context), "zion-agente-${oferta.versionCode}.apk.part")
        // Descartar descargas viejas para no acumular ni instalar por error una anterior.
        carpeta(context).listFiles()?.forEach { if (it.name != destino.name) it.delete() }
        temporal.delete()

        /**
         * Redirects are not followed, so the download can only come from the https host that
         * urlSegura checked. A 3xx reply is not successful and fails below with its status code.
         */
        val descarga = OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(oferta.apkUrl).build()
        descarga.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ActualizacionException("El servidor de descargas no respondió (${response.code}).")
            }
            // A response with no body is rejected before any file is written.
            val cuerpo = response.body ?: throw ActualizacionException("La descarga llegó vacía.")
            val total = cuerpo.contentLength()
            // contentLength() is -1 when the server does not declare a size, so this only catches
            // declared sizes. The loop below enforces the cap on the bytes actually read.
            if (total > MAX_BYTES) {
                throw ActualizacionException("El archivo es más grande de lo esperado. No se descargó.")
            }
            temporal.outputStream().use { salida ->
                cuerpo.byteStream().use { entrada ->
                    val buffer = ByteArray(64 * 1024)
                    var leido = 0L
                    var ultimo = -1
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n < 0) break
                        leido += n
                        if (leido > MAX_BYTES) {
                            throw ActualizacionException("El archivo es más grande de lo esperado. Se canceló.")
                        }
                        salida.write(buffer, 0, n)
                        if (total > 0) {
                            // Integer percent, e.g. 30 MiB read of 120 MiB gives 25. The callback
                            // only fires when the value changes.
                            val pct = ((leido * 100) / total).toInt()
                            if (pct != ultimo) { ultimo = pct; alAvanzar(pct) }
                        }
                    }
                }
            }
        }
        /**
         * Verification runs on the .part file. On any failure it is deleted and the same exception
         * is rethrown, so its message reaches mensajeDeError.
         */
        try {
            if (!coincideSha(oferta.apkSha256, sha256Hex(temporal))) {
                throw ActualizacionException("El archivo no es el que Zion publicó (la huella no coincide). Se descartó.")
            }
            if (!firmaYPaqueteCoinciden(context, temporal, versionActualCode)) {
                throw ActualizacionException("El archivo no está firmado por Zion o no es una versión nueva. Se descartó.")
            }
        } catch (e: Exception) {
            temporal.delete()
            throw e
        }
        /**
         * Only a file that passed both checks ever takes the final name.
         */
        destino.delete()
        /**
         * If the rename fails, the verified .part file is left in the folder and is cleared on the
         * next download.
         */
        if (!temporal.renameTo(destino)) {
            throw ActualizacionException("No se pudo guardar la actualización.")
        }
        return destino
    }

    /** Huellas SHA-256 de todos los certificados con los que se firmó un paquete. Vacío si no
     *  hay firma legible. Usa signingInfo en API 28+ (firma con cert rotado) y signatures
     *  antes. */
    private fun huellasDeFirma(info: PackageInfo): Set<String> {
        // On API 28+ a single signer reports its whole rotation history, so an apk signed with a
        // newer rotated certificate still shares a fingerprint with the installed app. With
        // several signers, the current set is used instead.
        val certificados: List<ByteArray> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val sig = info.signingInfo ?: return emptySet()
            val historial = if (sig.hasMultipleSigners()) sig.apkContentsSigners
            else sig.signingCertificateHistory
            (historial ?: emptyArray()).map { it.toByteArray() }
        } else {
            @Suppress("DEPRECATION")
            (info.signatures ?: emptyArray()).map { it.toByteArray() }
        }
        return certificados.map { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /** El apk candidato tiene el MISMO nombre de paquete, su versión es MAYOR y su firma
     *  comparte al menos una huella con la app instalada. */
    private fun firmaYPaqueteCoinciden(context: Context, apk: File, versionActual: Int): Boolean {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val instalada = pm.getPackageInfo(context.packageName, flags)
        @Suppress("DEPRECATION")
        val candidato = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (candidato.packageName != context.packageName) return false
        // Uses the version code inside the downloaded archive, not the number in the offer, so a
        // mislabeled file cannot pass as newer.
        if (PackageInfoCompat.getLongVersionCode(candidato).toInt() <= versionActual) return false
        val huellasInstalada = huellasDeFirma(instalada)
        val huellasCandidato = huellasDeFirma(candidato)
        // An unreadable signature on either side rejects the apk.
        return huellasInstalada.isNotEmpty() && huellasCandidato.isNotEmpty() &&
            huellasInstalada.intersect(huellasCandidato).isNotEmpty()
    }

    enum class ResultadoInstalar { ABIERTO, FALTA_PERMISO }

    /**
     * Abre el instalador de Android para el apk verificado. Si Android no permite que esta app
     * instale paquetes, abre la pantalla de permiso "instalar apps desconocidas"
     * (ACTION_MANAGE_UNKNOWN_APP_SOURCES de ESTA app) y devuelve FALTA_PERMISO.
     */
    fun abrirInstalador(context: Context, apk: File): ResultadoInstalar {
        // Without the "install unknown apps" permission, only the settings screen is opened and no
        // install is attempted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return ResultadoInstalar.FALTA_PERMISO
        }
        // getUriForFile throws if no provider with this authority covers the updates folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return ResultadoInstalar.ABIERTO
    }
}
