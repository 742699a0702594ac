package com.bravirel.agent.data

import com.google.gson.JsonParser
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Lógica pura (sin Android) del cierre de caja del supervisor: qué día se puede
 * cerrar, cómo se lee un monto escrito a mano, qué le falta a un cierre para
 * poderse enviar, cómo se interpreta la respuesta del envío y cómo se agrupan
 * los cobros por justificar de cada asesor.
 */
internal object CajaSupervisorLogica {

    /** Pista que se suma cuando el rechazo de una foto es por la hora del teléfono. */
    private const val PISTA_RELOJ = " Revisa que la fecha y la hora de tu teléfono estén en automático."

    /** 10 minutos: edad máxima de una ubicación reciente. */
    const val EDAD_MAX_UBICACION_MS = 600_000L

    /** "aaaa-mm-dd…" → "dd/mm/aaaa"; "—" si no alcanza para un día. */
    fun dia(d: String?): String =
        if (d != null && d.length >= 10) {
            "${d.substring(8, 10)}/${d.substring(5, 7)}/${d.substring(0, 4)}"
        } else {
            "—"
        }

    /** Qué estaba listo para cerrar hoy y mandar (o por qué no se puede aún). */
    fun estado(mi: MiCierreSupervisor?): EstadoCierre? {
        if (mi == null) return null
        // Today is removed from the pending list so it cannot appear twice among the options.
        val hoy = mi.diaHoy?.takeIf { it.length >= 10 }
        // Days are "aaaa-mm-dd", so a plain string sort is also chronological.
        val pendientes = (mi.diasPendientes ?: emptyList())
            .filter { it.length >= 10 && it != hoy }
            .distinct()
            .sorted()
        val opciones = buildList {
            // Los pendientes primero (el más viejo arriba); hoy al final si está
            // listo y aún no ha cerrado.
            pendientes.forEach { add(OpcionDiaCierre(it, esHoy = false)) }
            if (hoy != null && mi.cerroHoy != true && mi.puedeCerrarHoy == true) {
                add(OpcionDiaCierre(hoy, esHoy = true))
            }
        }
        // Options win over cerroHoy. Old pending days are still offered even after today is
        // closed.
        return if (opciones.isNotEmpty()) EstadoCierre.Puede(opciones, pendientes)
        else if (mi.cerroHoy == true) EstadoCierre.YaCerrado
        else EstadoCierre.AunNoEsHora(mi.horaInicioCierre)
    }

    /** El día preseleccionado: el primero de las opciones (el pendiente más viejo, o hoy si no hay pendientes). */
    fun diaPropuesto(e: EstadoCierre.Puede): String = e.opciones.first().dia

    /** Texto del "todavía no se puede cerrar", con la hora real del día si la hay. */
    fun textoAunNoEsHora(horaInicio: Int?): String =
        if (horaInicio != null) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            val h = String.format(Locale.US, "%02d:00", horaInicio)
            "Todavía no es hora de cerrar. Tu caja de hoy se cierra desde las $h (hora de tu zona)."
        } else {
            "Todavía no es hora de cerrar la caja de hoy."
        }

    /** El cierre correspondiente a un día concreto, o null si no hay ninguno. */
    fun cierreDe(cierres: CierresSupervisor?, dia: String?): CierreSupervisor? {
        if (dia == null) return null
        return cierres?.cierres.orEmpty().firstOrNull { it.diaLocal == dia }
    }

    /** "Enviado · espera…" / "Confirmado por …" — sin decir COMPLETO. */
    fun estadoDelCierre(c: CierreSupervisor): String = when {
        c.confirmado == true -> {
            val quien = c.confirmadoPor?.takeIf { it.isNotBlank() } ?: "el socio"
            "Confirmado por $quien"
        }
        else -> "Enviado · espera la confirmación del socio"
    }

    /** Coordenadas reales y en rango; jamás vale 0,0. */
    fun ubicacionValida(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null || lat.isNaN() || lng.isNaN()) return false
        if (lat.isInfinite() || lng.isInfinite()) return false
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return false
        // (0,0) es el "no tengo ubicación" disfrazado de valor.
        if (lat == 0.0 && lng == 0.0) return false
        return true
    }

    /** ¿Sirve esta ubicación? Reciente (≤10 min), no falsa y completa. */
    fun ubicacionSirve(lat: Double?, lng: Double?, edadMs: Long?, esFalsa: Boolean): Boolean {
        if (esFalsa) return false
        // A negative age, such as one caused by a clock jump, counts as not recent. The 10-minute
        // limit itself is accepted.
        val reciente = edadMs != null && edadMs in 0..EDAD_MAX_UBICACION_MS
        return reciente && ubicacionValida(lat, lng)
    }

    /** ¿La foto ya venció para cerrar? (opcional: sin límite no vence; con tope,
     *  más vieja que el tope → hay que tomarla otra vez). */
    fun fotoVencida(f: FotoParaCierre, ahora: Instant, maxHoras: Int?): Boolean {
        if (maxHoras == null) return false
        // Strictly greater, so a photo exactly maxHoras old is still valid. A photo stamped in the
        // future gives a negative duration and never expires here.
        return Duration.between(f.tomadaAt, ahora) > Duration.ofHours(maxHoras.toLong())
    }

    /** ¿La foto se tomó antes del día que se cierra? Una foto de ayer NUNCA vale
     *  para cerrar hoy. El día se compara en la zona indicada. */
    fun fotoDeDiaAnterior(f: FotoParaCierre, diaQueCierra: String?, zona: String?): Boolean {
        if (diaQueCierra == null || zona.isNullOrBlank()) return false
        return try {
            // An unknown zone or a malformed day throws and lands in the catch. The photo is then
            // not flagged.
            val diaFoto = f.tomadaAt.atZone(ZoneId.of(zona)).toLocalDate()
            // take(10) lets a day carrying a time suffix still parse.
            val diaCierre = LocalDate.parse(diaQueCierra.take(10))
            diaFoto.isBefore(diaCierre)
        } catch (_: Exception) {
            false
        }
    }

    /** Marca UTC ISO-8601 truncada a segundos. */
    fun iso(i: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.SECONDS))

    /**
     * Lee un monto escrito a mano con separadores de usuario. Con punto y coma
     * a la vez, el ÚLTIMO separador es el decimal y el otro agrupa miles en
     * bloques de tres. Con un solo separador, es decimal y debe llevar uno o
     * dos dígitos detrás. Ejemplos:
     *   "125.50" → 125.50 · "0.99" → 0.99 · "15,25" → 15.25
     *   "$1,250.25" → 1250.25 · "1.250,25" → 1250.25
     *   ".75" → null · "1,250" → null
     * Ambiguo o destrozado → null (nunca se adivina un monto).
     */
    fun leerMonto(texto: String): Double? {
        // Spaces are removed, so "$ 1 250,00" is read like "1250,00".
        val t = texto.trim().removePrefix("$").trim().replace(" ", "")
        // Any sign is refused, so a monto can never be negative.
        if (t.isEmpty() || t.startsWith("-") || t.startsWith("+")) return null
        // Solo dígitos, puntos y comas.
        if (!t.all { it.isDigit() || it == '.' || it == ',' }) return null

        val ultPunto = t.lastIndexOf('.')
        val ultComa = t.lastIndexOf(',')
        val puntos = t.count { it == '.' }
        val comas = t.count { it == ',' }

        // Worked example for "1.250,25": the last comma comes after the last point, so ',' is the
        // decimal and '.' groups thousands. The blocks are ["1","250"] and the decimals are "25",
        // which gives "1250.25". "1,250.25" reaches the same result with the roles swapped.
        val normalizado = when {
            // Formato europeo 1.250,25 / 1,250.25: el ÚLTIMO separador es el
            // decimal y TODO lo que va antes es bloque de MILES (se tiran).
            puntos > 0 && comas > 0 -> {
                val decimal = if (ultPunto > ultComa) '.' else ','
                val miles = if (decimal == '.') ',' else '.'
                // Si el separador decimal se repite, no se adivina.
                if (t.count { it == decimal } != 1) return null
                val idx = t.lastIndexOf(decimal)
                val entero = t.substring(0, idx)
                val decimales = t.substring(idx + 1)
                val bloques = entero.split(miles)
                // El primer bloque puede ser breve; los siguientes, EXACTOS de
                // tres dígitos (1,250,25 es basura, no adivinamos).
                if (bloques.first().isEmpty() || bloques.first().length > 3) return null
                if (bloques.drop(1).any { it.length != 3 }) return null
                // One or two decimals only. "1.250,255" is rejected rather than rounded.
                if (decimales.isEmpty() || decimales.length >= 3) return null
                entero.replace(miles.toString(), "") + "." + decimales
            }
            // With no separators, plain digits are kept as they are, so "0125" reads as 125.
            puntos + comas == 0 -> t
            // A lone separator always counts as decimal, so "1,250" (three digits after) returns
            // null instead of meaning 1250.
            puntos + comas == 1 -> {
                val sep = if (puntos == 1) '.' else ','
                val despues = t.length - t.indexOf(sep) - 1
                // Un separador suelto es decimal, con uno o dos dígitos detrás.
                if (despues !in 1..2) return null
                // ".75" passes the digit-count check, so it needs its own rejection.
                if (t.indexOf(sep) == 0) return null      // ".5" sin cero: no se adivina
                t.replace(sep, '.')
            }
            else -> return null
        }

        // A very long run of digits parses to Infinity, and isFinite rejects it.
        return normalizado.toDoubleOrNull()
            ?.takeIf { it >= 0.0 && it.isFinite() }
    }

    /**
     * A null amount is shown as 0.
     */
    fun montoUsd(v: Double?): String = Montos.usd(v ?: 0.0)

    /** Todo lo que le falta a un cierre para poderse enviar (vacío = listo).
     *  Cada texto le dice QUÉ hacer, no solo qué está mal. */
    fun faltantes(
        efectivo: FotoParaCierre?,
        planilla: FotoParaCierre?,
        montoTexto: String,
        dia: String?,
        ahora: Instant,
        maxHoras: Int?,
        zona: String?,
    ): List<String> {
        val f = mutableListOf<String>()
        if (dia == null) f += "Elige el día que vas a cerrar"
        fun revisar(foto: FotoParaCierre?, tipo: FotoCierre) {
            val nombre = if (tipo == FotoCierre.EFECTIVO) "del efectivo" else "de la planilla"
            // Only the first problem of each photo is reported, checked in this order: missing, no
            // location, too old, earlier day.
            when {
                foto == null -> f += "Toma la foto $nombre"
                !ubicacionValida(foto.lat, foto.lng) ->
                    f += "La foto $nombre no tiene lugar: tómala de nuevo"
                fotoVencida(foto, ahora, maxHoras) ->
                    f += "La foto $nombre ya es muy vieja: tómala de nuevo"
                fotoDeDiaAnterior(foto, dia, zona) ->
                    f += "La foto $nombre es de un día anterior al que cierras: tómala de nuevo"
            }
        }
        revisar(efectivo, FotoCierre.EFECTIVO)
        revisar(planilla, FotoCierre.PLANILLA)
        if (leerMonto(montoTexto) == null) f += "Escribe el efectivo contado (por ejemplo 125.50)"
        return f
    }

    /** Qué foto trae el mensaje del rechazo, para nombrarla juntito en la orden. */
    fun fotoDelMensaje(mensaje: String?): FotoCierre? {
        // Lowercasing makes the match case-insensitive. Planilla is checked before efectivo.
        val m = mensaje?.lowercase() ?: return null
        return when {
            "foto de la planilla" in m -> FotoCierre.PLANILLA
            "foto del efectivo" in m -> FotoCierre.EFECTIVO
            else -> null
        }
    }

    /** Interpreta la respuesta del envío del cierre. */
    fun interpretarEnvio(r: RespuestaRpc): ResultadoEnvioCierre {
        // A lost session takes priority over any transport failure.
        if (r.sinSesion) return ResultadoEnvioCierre.SesionVencida
        if (r.fallo != null) {
            val sinRed = r.fallo is IOException ||
                CobrosLogica.esFalloDeRed(r.fallo)
            return if (sinRed) ResultadoEnvioCierre.SinConexion
            else ResultadoEnvioCierre.Falla("Falló algo inesperado. Revisa tus cierres antes de volver a enviar.")
        }
        // No status and no failure is treated like a failed connection, not like a rejection.
        val status = r.status ?: return ResultadoEnvioCierre.SinConexion

        if (status in 200..299) {
            // A 2xx without a readable id may still have saved the cierre, hence the advice to
            // check before resending.
            val id = leerId(r.cuerpo)
            return if (id != null) ResultadoEnvioCierre.Cerrado(id)
            else ResultadoEnvioCierre.Falla(
                "El servidor contestó algo que no se entiende. Mira tus cierres recientes antes de volver a enviar.")
        }

        val err = CobrosLogica.infoError(r.cuerpo)
        val code = err.codigo
        val msg = err.mensaje?.trim()

        // Session expiry is checked before every other code, so a 401 is never shown as a
        // rejection.
        if (status == 401 || code == "PGRST301" || r.cuerpo.contains("JWT expired", true)) {
            return ResultadoEnvioCierre.SesionVencida
        }
        // A 404 carrying a P0 code is an error raised by the server function itself. It counts as
        // a rejection, not as a missing update.
        if (code == "PGRST202" || code == "42883" ||
            (status == 404 && (code == null || !code.startsWith("P0")))) {
            return ResultadoEnvioCierre.FaltaActualizacion
        }
        if (code == "23505" || msg?.contains("Ya cerraste la caja", ignoreCase = true) == true) {
            return ResultadoEnvioCierre.YaCerrado(msg ?: "Esa caja ya estaba cerrada.")
        }

        // These codes count as deliberate rejections. They keep their own message even under a 5xx
        // status.
        val rechazado = code != null && (
            code.startsWith("P0") || code.startsWith("22") || code.startsWith("23") || code == "42501")
        if (!rechazado && status >= 500) {
            return ResultadoEnvioCierre.Falla("El servidor falló. Espera un momento y vuelve a intentar.")
        }
        // Rechazo de una foto: se pide tomarla de nuevo; si el mensaje habla de
        // tiempo, se suma la pista del reloj.
        val foto = fotoDelMensaje(msg)
        if (foto != null) {
            val pista = if (msg?.contains("futuro", ignoreCase = true) == true ||
                msg?.contains("después de subirse", ignoreCase = true) == true) PISTA_RELOJ else ""
            // Punto solo si el mensaje no lo trae ya.
            val puntoTomar = if (msg?.endsWith(".") == true) "" else "."
            // foto is non-null only when msg matched, so msg is never null here.
            return ResultadoEnvioCierre.FotoRechazada(foto, "$msg$puntoTomar Tómala de nuevo.$pista")
        }
        val mensaje = when {
            code == "42501" && msg.isNullOrBlank() -> "Tu cuenta no tiene permiso para cerrar la caja."
            msg.isNullOrBlank() -> "El servidor no aceptó el cierre."
            else -> msg
        }
        return ResultadoEnvioCierre.Rechazado(mensaje)
    }

    /** Extrae el id cuando el rpc lo devuelve como string crudo; null si no. */
    fun leerId(cuerpo: String): String? = try {
        val el = JsonParser.parseString(cuerpo.trim())
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
            // Strings shorter than 8 characters are not accepted as an id.
            el.asString.takeIf { it.length >= 8 }
        } else null
    } catch (_: Exception) {
        null
    }

    /** Mensaje para un fallo al subir la foto del cierre. */
    fun mensajeSubida(status: Int?, cuerpo: String): String = when {
        // Order matters: an expired session is reported before any permission problem.
        status == 401 || cuerpo.contains("JWT expired", true) ->
            "Tu sesión venció. Vuelve a entrar con tu correo y contraseña."
        status == 403 || cuerpo.contains("row-level security", true) ||
            cuerpo.contains("Unauthorized", true) ->
            "Tu cuenta no puede subir fotos de cierre de caja. Avísale a la oficina."
        status == 413 -> "La foto pesa demasiado. Tómala de nuevo."
        status == 409 -> "Esa foto ya estaba subida. Tómala de nuevo."
        else -> "No se pudo subir la foto. Revisa tu conexión e inténtalo de nuevo."
    }

    /** Monto con su moneda, con el formato de [Montos]. */
    fun monto(monto: Double?, moneda: String?): String = Montos.conMoneda(monto, moneda)

    /**
     * The first non-blank reason wins, in this order: rejection, motive, review.
     */
    fun motivo(f: CobroSinConexionFila): String =
        listOf(f.motivoRechazo, f.motivo, f.motivoRevision)
            .firstOrNull { !it.isNullOrBlank() }?.trim()
            ?: "El servidor no pudo registrarlo."

    /**
     * Dates are compared as strings by the callers, which is chronological only for ISO-8601
     * values.
     */
    fun cuando(f: CobroSinConexionFila): String? =
        listOf(f.porJustificar?.abiertoAt, f.rechazadoAt, f.cobradoAt)
            .firstOrNull { !it.isNullOrBlank() }

    /** Grupo por asesor de los efectivos por justificar del equipo. */
    class GrupoAsesor(
        val agentId: String?,
        val nombre: String,
        val filas: List<CobroSinConexionFila>,
    ) {
        /** Suma por moneda, unida con " · ". */
        val total: String
            get() = filas.groupBy { it.moneda?.takeIf { m -> m.isNotBlank() } ?: "" }
                .map { (moneda, fs) -> monto(fs.sumOf { it.monto ?: 0.0 }, moneda.takeIf { it.isNotBlank() }) }
                .joinToString(" · ")
    }

    /** Identidad del asesor en un efectivo por justificar: el id cuando lo hay. */
    private fun claveAsesor(fila: CobroSinConexionFila): String =
        fila.agentId ?: (fila.asesor ?: "")

    /**
     * Rows without agentId are grouped by asesor name, and rows with neither share the "" key.
     * Groups and their rows are sorted oldest first, so rows with no date sort to the top.
     */
    fun agruparPorAsesor(filas: List<CobroSinConexionFila>): List<GrupoAsesor> =
        filas.groupBy { claveAsesor(it) }
            .map { (_, fs) ->
                val ordenadas = fs.sortedBy { cuando(it) ?: "" } // el más viejo arriba
                // Each group has at least one row, so first() is safe.
                GrupoAsesor(
                    agentId = ordenadas.first().agentId,
                    nombre = ordenadas.first().asesor?.takeIf { it.isNotBlank() } ?: "Asesor",
                    filas = ordenadas,
                )
            }
            .sortedBy { cuando(it.filas.first()) ?: "" }

    /** Resumen de los cobros sin registrar del equipo, o null si no hay. */
    fun resumenPorJustificar(e: EfectivoPorJustificarEquipo?): String? {
        val filas = e?.porJustificar.orEmpty()
        if (filas.isEmpty()) return null
        // The asesor count uses the same list as filas, so both numbers describe the same rows.
        val asesores = agruparPorAsesor(e?.porJustificar.orEmpty()).size
        return "${if (filas.size == 1) "1 cobro" else "${filas.size} cobros"} sin registrar" +
            " de ${if (asesores == 1) "1 asesor" else "$asesores asesores"}"
    }
}
