package com.bravirel.agent.data

import android.content.Context
import android.location.Geocoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Traduce el ping de ubicación que llega en coordenadas a palabras que entiende el
 * presentador.
 *
 * Un texto como
 *
 *   Último GPS: <lat>, <lng> (<instante ISO>)
 *
 * queda como
 *
 *   Último lugar conocido: <calle, colonia> (<cuándo>) · <lat>, <lng>
 *
 * La dirección (calle, colonia) la resuelve [direccion] con el servicio de
 * geocodificación; [humanizar] la espera con un tope. Sin dirección queda el
 * cuándo y las coordenadas, con la indicación de abrirlas en el mapa.
 *
 * [redactar] es puro: recibe la dirección ya resuelta y no va a la red.
 */
object LugarLegible {

    data class Gps(val lat: Double, val lng: Double, val cuando: String?, val inicio: Int, val fin: Int)

    /**
     * Coordinates need a decimal part. "19, -99" does not match, and the text is then left as is.
     * The parenthesized timestamp is optional.
     */
    private val GPS = Regex(
        """[ÚUu]ltimo GPS:\s*(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)\s*(?:\(([^)]*)\))?"""
    )

    private val MESES = arrayOf(
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic",
    )

    fun extraer(texto: String?): Gps? {
        if (texto.isNullOrBlank()) return null
        val m = GPS.find(texto) ?: return null
        val lat = m.groupValues[1].toDoubleOrNull() ?: return null
        val lng = m.groupValues[2].toDoubleOrNull() ?: return null
        /**
         * Out-of-range coordinates count as no ping at all, so the text passes through unchanged.
         */
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        /**
         * The end is one past the last matched character, so substring(fin) keeps whatever follows
         * the match. An optional timestamp group that did not match comes back as "" and is turned
         * into null.
         */
        return Gps(lat, lng, m.groupValues[3].ifBlank { null }, m.range.first, m.range.last + 1)
    }

    /** "4:35 p. m." · "9:10 a. m." */
    private fun hora(t: ZonedDateTime): String {
        // Converts to a 12-hour clock, where 0 and 12 both show as 12. For example, 16:05 becomes
        // "4:05 p. m." and 00:30 becomes "12:30 a. m.".
        val h = t.hour.let { if (it % 12 == 0) 12 else it % 12 }
        return "$h:${"%02d".format(t.minute)} ${if (t.hour < 12) "a. m." else "p. m."}"
    }

    /**
     * "hace 12 min" · "hoy a las 4:35 p. m." · "ayer a las 9:10 a. m." · o la fecha entera.
     * Es el instante en que se tomó la foto de ubicación, que puede ser de hace horas.
     */
    fun hace(
        iso: String?,
        ahora: Instant = Instant.now(),
        zona: ZoneId = ZoneId.systemDefault(),
    ): String? {
        if (iso.isNullOrBlank()) return null
        // Accepts an offset form first, then a plain UTC instant. Anything else gives null, and
        // callers drop the "when".
        val instante = runCatching { OffsetDateTime.parse(iso.trim()).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(iso.trim()) }.getOrNull()
            ?: return null

        val espera = Duration.between(instante, ahora)
        // A timestamp slightly in the future, for example from clock skew, reads as just now
        // rather than a negative age.
        if (espera.isNegative) return "hace un momento"

        val min = espera.toMinutes()
        if (min < 1) return "hace un momento"
        if (min < 60) return "hace $min min"
        val h = espera.toHours()
        // toHours truncates, so 5 h 59 min shows as "hace 5 h". From 6 h on, the calendar day in
        // zona decides the wording.
        if (h < 6) return "hace $h h"

        val cuando = instante.atZone(zona)
        val hoy = ahora.atZone(zona).toLocalDate()
        val dia = cuando.toLocalDate()
        return when (dia) {
            hoy -> "hoy a las ${hora(cuando)}"
            // The fallback has no year, so a ping from a previous year shows only day and month.
            hoy.minusDays(1) -> "ayer a las ${hora(cuando)}"
            else -> "${dia.dayOfMonth} de ${MESES[dia.monthValue - 1]} a las ${hora(cuando)}"
        }
    }

    /**
     * Reemplaza las coordenadas crudas por "Último lugar conocido: <dirección> (<cuándo>) · <lat>, <lng>".
     * Si llega [direccion], la lleva adelante; si no, se queda el lugar conocido a secas
     * y el mapa responde por él. Cualquier otro texto pasa intacto.
     */
    fun redactar(
        texto: String,
        direccion: String?,
        ahora: Instant = Instant.now(),
        zona: ZoneId = ZoneId.systemDefault(),
    ): String {
        val gps = extraer(texto) ?: return texto
        val cuando = hace(gps.cuando, ahora, zona)
        // Locale.US forces a dot as the decimal mark. A comma would be ambiguous next to the comma
        // between lat and lng.
        val coords = "%.5f, %.5f".format(Locale.US, gps.lat, gps.lng)

        val legible = when {
            // "Último lugar conocido: <calle, colonia> (<cuándo>) · <coords>"
            !direccion.isNullOrBlank() ->
                "Último lugar conocido: $direccion${if (cuando != null) " ($cuando)" else ""} · $coords"
            // calle aún se consulta / no hay red
            cuando != null -> "Último lugar conocido: $cuando · $coords. Toca «Ver ubicación» para abrirlo en el mapa"
            else -> "Último lugar conocido: $coords. Toca «Ver ubicación» para abrirlo en el mapa"
        }
        // Only the matched span is replaced, and text before and after it is kept.
        return texto.substring(0, gps.inicio) + legible + texto.substring(gps.fin)
    }

    // ── Traducción de lo que escribe el servidor ─────────────────────────
    // Los avisos traen cosas como "detectada: OVERLAY" o "Device Admin", que un
    // presentador no entiende. Esto lo pasa a "una autorización de la app" y compañía.

    /** "detectada: OVERLAY" → "detectada: «Aparecer encima» quitado". */
    private val PERMISO = Regex("""detectada:\s*(OVERLAY|LOCATION|NOTIFICATIONS|DEVICE_ADMIN)""")

    /** Frases enteras que llegan del servidor, y cómo se leen. */
    private val FRASES_DEL_SERVIDOR = listOf(
        "ADMINISTRADOR REVOCADO: el cliente desvinculó a ZION"
            to "Autorización quitada: el cliente quitó una autorización de la app",
        "CRÍTICO: El usuario desactivó el Device Admin. Posible intento de desinstalación."
            to "El cliente quitó una autorización de la app de Zion. Puede que intente quitar la app.",
        "el Device Admin" to "una autorización de la app",
        "Device Admin" to "autorización de la app",
    )

    /** Emoji y espacios al principio del texto. */
    private val EMOJI_INICIAL = Regex("""^[\p{So}\p{Sk}\u200d\uFE0F\s]+""")

    /** Quita el emoji inicial; null si no queda nada. */
    fun sinEmoji(texto: String?): String? {
        if (texto == null) return null
        val limpio = texto.replace(EMOJI_INICIAL, "")
        return limpio.ifBlank { null }
    }

    fun traducirPermiso(texto: String): String {
        // The regex captures only four names, so else means DEVICE_ADMIN.
        var salida = PERMISO.replace(texto) {
            val que = when (it.groupValues[1]) {
                "OVERLAY" -> "«Aparecer encima» quitado"
                "LOCATION" -> "ubicación quitada"
                "NOTIFICATIONS" -> "notificaciones quitadas"
                else -> "administrador del teléfono quitado"
            }
            "detectada: $que"
        }
        // Order matters. Whole sentences go before fragments, and "el Device Admin" before "Device
        // Admin". Otherwise the shorter replacement would break the longer phrases before they are
        // matched.
        for ((de, a) in FRASES_DEL_SERVIDOR) salida = salida.replace(de, a)
        return salida
    }

    // ── Resolver la dirección de verdad ──────────────────────────────────
    // Se usa el Geocoder viejo (bloqueante) en un hilo propio, y quien espera
    // pone un tope. Hay caché (hasta 64 entradas) para no repetir la consulta
    // cuando el mensaje se vuelve a leer.

    private val cache = object : LinkedHashMap<String, String>(32, 0.75f, true) {
        // Access order (true) makes this an LRU. Past 64 entries, the least recently read one is
        // dropped. The map is not synchronized itself, so every access locks it.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 64
    }

    /**
     * Lookups run one at a time. A slow one holds later ones in the queue, and they spend their
     * own tope waiting. As a daemon, the thread does not keep the process alive.
     */
    private val ejecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zion-lugar").apply { isDaemon = true }
    }

    /** Un código de lugar ("J8PR+QV2", "HP6W+9XM, Calle 59") no es una calle. */
    private val CODIGO_DE_LUGAR = Regex("""^[0-9A-Z]{4,8}\+[0-9A-Z]{2,}""")

    fun esCodigoDeLugar(texto: String?): Boolean =
        !texto.isNullOrBlank() && CODIGO_DE_LUGAR.containsMatchIn(texto.trim())

    /** "Calle 59, Centro" — calle y colonia o ciudad, sin país ni códigos postales. null si no se pudo resolver. */
    fun direccion(context: Context, lat: Double, lng: Double): String? {
        // This key format must stay identical to the ones in humanizarRapido and direccionEnCache,
        // or their cache reads miss.
        val clave = "%.4f,%.4f".format(Locale.US, lat, lng) // ~11 m: de sobra para una calle
        // The lock covers only the map access. The geocoder call runs outside it.
        synchronized(cache) { cache[clave] }?.let { return it }

        return runCatching {
            // runCatching is inline, so this return leaves direccion. Failures and misses are
            // never cached, so they are retried next time.
            if (!Geocoder.isPresent()) return null
            @Suppress("DEPRECATION")
            val dent = Geocoder(context.applicationContext, Locale("es"))
                .getFromLocation(lat, lng, 1)
                ?.firstOrNull()
                ?: return null

            // La calle, sin número: un featureName que empieza con dígito o que es
            // un código de lugar no cuenta como calle.
            // Luego la colonia (subLocality) y la ciudad (locality). Si nada de eso
            // queda, la primera línea de la dirección sin el código de lugar inicial.
            var calle = dent.thoroughfare ?: dent.featureName?.takeIf {
                !it.first().isDigit() && !esCodigoDeLugar(it)
            }
            // distinct drops a locality that repeats the sublocality or street.
            val partes = (listOfNotNull(calle) + listOfNotNull(dent.subLocality, dent.locality))
                .filter { it.isNotBlank() }
                .distinct()
            // As a fallback, the address line is cut at ",," and stripped of a leading place code.
            val dir = partes.joinToString(", ")
                .ifBlank { dent.getAddressLine(0)?.substringBefore(",,")?.replace(Regex("""^[0-9A-Z]{4,8}\+[0-9A-Z]{2,},?\s*"""), "") ?: "" }
                .ifBlank { return null }

            synchronized(cache) { cache[clave] = dir }
            dir
        }.getOrNull()
    }

    /**
     * Versión INSTANTÁNEA: nunca va a la red. Usa solo lo que ya esté en caché.
     * Quien pinta las listas usa esto y nunca bloquea.
     */
    fun humanizarRapido(texto: String?): String {
        // null becomes "", while a blank text is returned unchanged.
        if (texto.isNullOrBlank()) return texto ?: ""
        val gps = extraer(texto) ?: return FechaLegible.enHoraLocal(sinEmoji(traducirPermiso(texto))) ?: ""
        val clave = "%.4f,%.4f".format(Locale.US, gps.lat, gps.lng)
        val ya = synchronized(cache) { cache[clave] }
        // On a cache miss, ya is null and redactar uses the no-address wording.
        return FechaLegible.enHoraLocal(sinEmoji(traducirPermiso(redactar(texto, ya)))) ?: ""
    }

    /**
     * El texto del aviso tal como debe verse en pantalla y en la notificación.
     *
     * Espera la dirección hasta [tope] ms. Cuando no contesta a tiempo, sale el
     * aviso sin dirección (y el botón al mapa lleva el resto).
     *
     * Blocking — llamarlo desde el hilo de fondo.
     */
    fun humanizar(context: Context, texto: String?, tope: Long = 3000): String {
        if (texto.isNullOrBlank()) return texto ?: ""
        val gps = extraer(texto) ?: return FechaLegible.enHoraLocal(sinEmoji(traducirPermiso(texto))) ?: ""

        val consulta = ejecutor.submit(Callable { direccion(context, gps.lat, gps.lng) })
        // On timeout, interruption or error, the task is cancelled and the text goes out without
        // an address.
        val calle = runCatching { consulta.get(tope, TimeUnit.MILLISECONDS) }
            .getOrElse { consulta.cancel(true); null }
        return FechaLegible.enHoraLocal(sinEmoji(traducirPermiso(redactar(texto, calle)))) ?: ""
    }

    /** Lee el caché de [direccion] sin salir a la red ni esperar. null si esa dirección no se resolvió. */
    fun direccionEnCache(texto: String?): String? {
        val gps = extraer(texto) ?: return null
        val clave = "%.4f,%.4f".format(Locale.US, gps.lat, gps.lng)
        return synchronized(cache) { cache[clave] }
    }

    /**
     * Una línea para la lista de avisos.
     *
     * Con coordenadas dice el lugar y CUÁNDO se tomó:
     *   "Último lugar conocido: Calle 59, Centro (hace 12 min)"
     *   "Último lugar conocido hace 12 min"
     *
     * Sin coordenadas queda el mensaje, quitándole el emoji inicial y traduciendo
     * lo que escribe el servidor. null si no queda nada.
     */
    fun resumir(
        texto: String?,
        direccion: String? = null,
        ahora: Instant = Instant.now(),
        zona: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Unlike humanizar, a blank input gives null here.
        if (texto.isNullOrBlank()) return null

        val gps = extraer(texto)
        val base = if (gps != null) {
            val cuando = hace(gps.cuando, ahora, zona)
            val legible = when {
                // Mejor:  "Último lugar conocido: Callejón 47 No.712 (hace 12 min)"
                !direccion.isNullOrBlank() ->
                    "Último lugar conocido: $direccion${if (cuando != null) " ($cuando)" else ""}"
                // Without an address there is no colon. For example, "Último lugar conocido hace
                // 12 min".
                cuando != null -> "Último lugar conocido $cuando"
                else -> "Tiene un último lugar conocido (míralo en Alertas)"
            }
            texto.substring(0, gps.inicio) + legible + texto.substring(gps.fin)
        } else {
            texto
        }
        val limpio = (FechaLegible.enHoraLocal(sinEmoji(traducirPermiso(base)), zona) ?: "").trim()
        return limpio.ifBlank { null }
    }
}
