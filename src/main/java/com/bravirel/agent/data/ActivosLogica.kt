package com.bravirel.agent.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Logica de los Activos (telefonos y motos): orden, parseo de la respuesta y textos en
 *  espanol claro. La pantalla solo pide los datos y los pinta.
 *
 *  Entregar y recibir se hace en la Torre; aqui solo se VE y se CONFIRMA que lo recibiste. */
object ActivosLogica {

    /** Desde donde se llego a la seccion, para elegir el mensaje de error. */
    enum class Contexto { MIS_ACTIVOS, DE_UN_ASESOR, CONFIRMAR }

    /** Leyenda que va junto a los datos de ejemplo. */
    const val DATOS_DE_EJEMPLO = "DATOS DE EJEMPLO: no son tus activos"

    /** Igual, pero cuando se mira a OTRO asesor. */
    const val DATOS_DE_EJEMPLO_DE_OTRO = "DATOS DE EJEMPLO: no son los equipos de este asesor"

    /** La ayuda cuando el asesor mira sus propios activos. */
    const val AYUDA_PROPIA =
        "Lo que la empresa te entrega queda en tu expediente. Si se pierde o te lo roban, " +
        "avísale de inmediato a tu supervisor."

    /** La ayuda cuando se miran los activos de otro asesor. */
    const val AYUDA_DE_OTRO =
        "Esto es lo que quedó registrado en la Torre de Control. Entregar y recibir equipos se " +
        "hace allá."

    const val TEXTO_VACIO_PROPIO =
        "No tienes teléfonos ni motos a tu cargo. Cuando el socio te asigne uno, aparece aquí " +
        "con quién te lo entregó."

    const val TEXTO_VACIO_DE_OTRO =
        "Este asesor no tiene teléfonos ni motos de la empresa a su cargo."

    const val NO_SE_PUDO = "No se pudo cargar. Inténtalo de nuevo en un momento."

    const val NO_SE_PUDO_CONFIRMAR =
        "No se pudo guardar tu confirmación. Inténtalo de nuevo en un momento."

    const val SESION_VENCIDA = "Tu sesión venció. Vuelve a entrar con tu correo y contraseña."

    const val SIN_CONEXION = "Sin conexión con Orbe. Revisa tu internet e inténtalo de nuevo."

    const val SERVIDOR_SIN_ACTUALIZAR =
        "A Orbe le falta una actualización para mostrar esto. Avísale a la oficina."

    /** Lo que falta por hacer de un equipo: confirmar que lo TIENES. Vigente y aun sin
     *  confirmar. */
    internal fun falta(a: ActivoMio): Boolean = a.vigente && a.recibidoConformeAt.isNullOrBlank()

    /** Lee un marcador ISO aceptando offset (`+00:00`) o sufijo Z. OffsetDateTime primero y,
     *  si no se deja leer, `Instant.parse`. Null si no vino o no se deja leer. */
    internal fun instante(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            // This only succeeds with an explicit offset or Z. A text without one throws and tries
            // Instant.parse; if that also throws, the result is null and the item sorts as
            // undated.
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try { Instant.parse(iso).toEpochMilli() } catch (_: Exception) { null }
        }
    }

    /** Parte la lista en lo que el asesor lleva consigo y lo que ya se cerro.
     *
     *  Vigentes: primero los que estan SIN confirmar y, dentro de cada grupo, lo entregado mas
     *  reciente arriba. Historial: por fecha de cierre (o de entrega si no la hay), lo mas
     *  reciente arriba. Todo con copia: nada toca la `todos` de quien llama. */
    fun separar(todos: List<ActivoMio>): ActivosLogica.Vista {
        // Unconfirmed items sort first (key 0), then newest delivery first. A missing or
        // unreadable entregadoAt becomes Long.MIN_VALUE, so it sinks to the bottom. sortedWith is
        // stable, so ties keep the caller's order.
        val vigentes = todos.filter { it.vigente }
            .sortedWith(
                compareBy<ActivoMio> { if (falta(it)) 0 else 1 }
                    .thenByDescending { instante(it.entregadoAt) ?: Long.MIN_VALUE }
            )
        // A null or unreadable devueltoAt falls back to entregadoAt, and only when both fail does
        // the item go last. An item closed after a later delivery of another can therefore sort
        // above it.
        val historial = todos.filter { !it.vigente }
            .sortedByDescending { instante(it.devueltoAt) ?: instante(it.entregadoAt) ?: Long.MIN_VALUE }
        return Vista(vigentes, historial)
    }

    /** Vista ordenada: los que llevas de pie (sin confirmar arriba) y el historial. */
    data class Vista(val vigentes: List<ActivoMio>, val historial: List<ActivoMio>) {
        /** Cuantos de los vigentes faltan por confirmar. */
        val porConfirmar: Int get() = vigentes.count { falta(it) }
    }

    /** Cuantos equipos de la lista faltan por confirmar. */
    fun contarPorConfirmar(todos: List<ActivoMio>): Int = todos.count { falta(it) }

    /** El aviso de cuantos equipos faltan por confirmar. Vacio si no le falta ninguno. */
    fun avisoPorConfirmar(n: Int): String = when {
        // Zero or a negative count gives "", so the caller can hide the notice.
        n <= 0 -> ""
        n == 1 -> "Tienes 1 equipo por confirmar"
        else -> "Tienes $n equipos por confirmar"
    }

    fun tipoEnPalabras(tipo: String?): String = when (tipo) {
        "moto" -> "Moto"
        "telefono" -> "Teléfono"
        else -> "Equipo"
    }

    /** El nombre con el que el asesor reconoce el equipo: marca, modelo y color. Si no vino
     *  ninguno, la palabra del tipo sola. */
    fun nombre(a: ActivoMio): String {
        // Nulls are dropped, then blanks after trimming, so there are no double spaces. For
        // example, marca " Azul " and color "Negro" with no modelo give "Azul Negro".
        val s = listOfNotNull(a.marca, a.modelo, a.color)
            .map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        // Used when all three fields are null or blank.
        return if (s.isBlank()) tipoEnPalabras(a.tipo) else s
    }

    /** El identificador con su etiqueta (IMEI en telefonos, placa en motos, codigo en lo
     *  demas). Vacio si no vino. */
    fun identificador(a: ActivoMio): String {
        val id = a.identificador?.trim().orEmpty()
        if (id.isEmpty()) return ""
        // Matches exact lowercase tipo values. Any other value, including null, uses "Código".
        val etiqueta = when (a.tipo) { "moto" -> "Placa"; "telefono" -> "IMEI"; else -> "Código" }
        return "$etiqueta $id"
    }

    /** De quien es el equipo, segun el campo deZion: de la empresa o del Master Hub. Si el
     *  dato no vino, no se afirma nada. */
    fun origen(a: ActivoMio, propio: Boolean, franquicia: String? = null): String? = when (a.deZion) {
        true -> "Es de Orbe"
        false -> {
            // En el equipo propio se muestra el nombre de la franquicia entre parentesis, si vino;
            // si no, la palabra sola.
            val h = franquicia?.trim().orEmpty()
            // The franchise name is only added on the user's own view and only when non-blank.
            if (propio && h.isNotEmpty()) "Es del Master Hub ($h)" else "Es del Master Hub"
        }
        // With no deZion value no origin line is shown, rather than guessing an owner.
        null -> null
    }

    /** dd/MM/yyyy en la zona dada; vacio si no hay fecha o no se deja leer (un dato mal
     *  mandado no rompe la pantalla entera). */
    fun fecha(iso: String?, zona: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // This converts to the given zone before formatting, so a timestamp near midnight UTC
            // can show the previous or next day depending on zona. Unlike instante there is no
            // Instant fallback, so a text that only Instant.parse accepts gives "".
            OffsetDateTime.parse(iso).atZoneSameInstant(zona)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        } catch (_: Exception) { "" }
    }

    /** Kilometraje con miles con punto y decimales con coma, sin depender de la configuracion
     *  regional del celular. Null si no vino o no es un numero sensato: el renglon
     *  simplemente no se pinta. */
    fun km(valor: Double?): String? {
        // NaN and negatives give null, so the line is not drawn. Zero is allowed: 0.0 gives "0
        // km".
        if (valor == null || valor.isNaN() || valor < 0) return null
        // Starting from Locale.US fixes every other symbol, so only these two separators follow
        // the Spanish style, whatever the phone's locale.
        val simbolos = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }
        // The pattern keeps at most one decimal: 12345.67 gives "12.345,7 km" and 1500.0 gives
        // "1.500 km".
        return DecimalFormat("#,##0.#", simbolos).format(valor) + " km"
    }

    /** Lo registrado de la salida: quien lo entrego, cuando y con cuantos km, con lo que haya
     *  venido. */
    fun lineaEntrega(a: ActivoMio, propio: Boolean, zona: ZoneId = ZoneId.systemDefault()): String {
        val por = a.entregadoPor?.trim().orEmpty()
        val cuando = fecha(a.entregadoAt, zona)
        val verbo = if (propio) "Te lo entregó" else "Se lo entregó"
        // The wording depends on which of deliverer and date came: both, one, or neither.
        val base = when {
            por.isNotEmpty() && cuando.isNotEmpty() -> "$verbo $por el $cuando"
            por.isNotEmpty() -> "$verbo $por"
            cuando.isNotEmpty() -> (if (propio) "Te lo entregaron el " else "Se lo entregaron el ") + cuando
            else -> if (propio) "Te lo entregaron" else "Se lo entregaron"
        }
        val km = km(a.kmEntrega)?.let { " con $it" }.orEmpty()
        return base + km
    }

    /** Como quedo el equipo al entregarlo (texto libre). Null si no hubo nota. */
    fun estadoAlEntregar(a: ActivoMio): String? =
        a.estadoEntrega?.trim()?.takeIf { it.isNotEmpty() }?.let { "Estado al entregar: $it" }

    /** La nota de la entrega (texto libre). Null si no hubo. */
    fun notaDeEntrega(a: ActivoMio): String? =
        a.notasEntrega?.trim()?.takeIf { it.isNotEmpty() }?.let { "Nota de la entrega: $it" }

    /** La confirmacion de recepcion: si ya se confirmo que se recibio y cuando. */
    fun confirmacion(a: ActivoMio, propio: Boolean, zona: ZoneId = ZoneId.systemDefault()): Confirmacion {
        val cuando = fecha(a.recibidoConformeAt, zona)
        // The state depends on whether recibidoConformeAt is present, not on whether it parses. A
        // present but unreadable value still counts as "Recibido", just without " el ...".
        return if (!a.recibidoConformeAt.isNullOrBlank()) {
            Confirmacion(
                confirmado = true,
                etiqueta = "Recibido",
                detalle = (if (propio) "Confirmaste que lo recibiste" else "Confirmó que lo recibió") +
                        if (cuando.isNotEmpty()) " el $cuando" else ""
            )
        } else {
            Confirmacion(
                confirmado = false,
                etiqueta = "Por confirmar",
                detalle = if (propio) "Todavía no has confirmado que lo tienes. Hazlo cuando lo " +
                        "tengas en tus manos."
                else "Todavía no ha confirmado en su app que lo recibió."
            )
        }
    }

    data class Confirmacion(val confirmado: Boolean, val etiqueta: String, val detalle: String)

    /** El cierre en palabras llanas. Si trae un motivo que no reconocemos, no lo pintamos
     *  crudo: "Cerrado". */
    fun motivoCierre(motivo: String?): String = when (motivo) {
        "devuelto" -> "Devuelto"
        "de_baja" -> "Dado de baja"
        "perdido" -> "Perdido"
        "robado" -> "Robado"
        "en_reparacion" -> "En reparación"
        else -> "Cerrado"
    }

    /** Un incidente: perdido o robado. */
    fun esIncidente(motivo: String?): Boolean = motivo == "perdido" || motivo == "robado"

    /** Como se cerro el equipo y cuando, si hay fecha. */
    fun lineaCierre(a: ActivoMio, propio: Boolean, zona: ZoneId = ZoneId.systemDefault()): String {
        val cuando = fecha(a.devueltoAt, zona)
        val tramo = if (cuando.isNotEmpty()) " el $cuando" else ""
        return when (a.motivoCierre) {
            "devuelto" -> (if (propio) "Lo devolviste" else "Lo devolvió") + tramo
            "de_baja" -> "Se dio de baja$tramo"
            "perdido" -> "Se anotó como perdido$tramo"
            "robado" -> "Se anotó como robado$tramo"
            "en_reparacion" -> "Se fue a reparación$tramo"
            else -> "Se cerró$tramo"
        }
    }

    /** Detalle del cierre, todo lo anotado que tenga dato: quien lo recibio, como quedo,
     *  kilometraje y la nota. */
    fun detalleCierre(a: ActivoMio): List<String> {
        val lineas = mutableListOf<String>()
        // The line order is fixed: receiver, condition, km, note. The result is empty if none
        // came.
        a.recibidoPor?.trim()?.takeIf { it.isNotEmpty() }?.let { lineas += "Lo recibió $it" }
        a.estadoDevolucion?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { lineas += "Estado al devolverlo: $it" }
        km(a.kmDevolucion)?.let { lineas += "Kilometraje al devolverlo: $it" }
        a.notasDevolucion?.trim()?.takeIf { it.isNotEmpty() }?.let { lineas += "Lo que se anotó: $it" }
        return lineas
    }

    /** El texto del cuadro de confirmacion, con el nombre del equipo y su identificador si
     *  vino. */
    fun textoConfirmar(a: ActivoMio): String {
        val quien = nombre(a)
        // An empty identifier adds no parentheses to the question.
        val id = identificador(a).takeIf { it.isNotEmpty() }
        return "¿Ya tienes en tus manos $quien${id?.let { " ($it)" }.orEmpty()}? Al confirmar " +
               "queda anotado en tu expediente, con la fecha de hoy, que lo recibiste. " +
               "Confírmalo solo si de verdad ya lo tienes."
    }

    // --- Parseo: laxo (un campo de mas o de menos no rompe nada) ---

    private val gson = Gson()

    /** Lee una respuesta que es un arreglo de activos. Devuelve null si el cuerpo no es un
     *  arreglo que la app pueda entender. */
    fun leerLista(cuerpo: String): List<ActivoMio>? = try {
        val raiz = JsonParser.parseString(cuerpo)
        // A non-array body gives null, while an empty array gives an empty list, so callers can
        // tell "unreadable" from "nothing assigned". mapNotNull drops JSON null elements. An
        // element Gson cannot map throws, and the whole list becomes null.
        if (!raiz.isJsonArray) null
        else raiz.asJsonArray.mapNotNull { gson.fromJson(it, ActivoMio::class.java) }
    } catch (_: Exception) { null }

    /** Lee la lista `activos` de un objeto de expediente. null si no es un objeto, no trae
     *  el arreglo o no se deja leer. */
    fun leerDelExpediente(cuerpo: String): List<ActivoMio>? = try {
        val raiz = JsonParser.parseString(cuerpo)
        if (!raiz.isJsonObject) null else {
            val activos = raiz.asJsonObject.get("activos")
            // A missing or non-array "activos" is null, not an empty list.
            if (activos == null || !activos.isJsonArray) null
            else activos.asJsonArray.mapNotNull { gson.fromJson(it, ActivoMio::class.java) }
        }
    } catch (_: Exception) { null }

    /** Lee el `mensaje` de la respuesta de la confirmacion. null si no vino, esta vacio o no
     *  se deja leer. */
    fun leerMensajeConfirmacion(cuerpo: String): String? = try {
        // asJsonObject throws on a non-object body and asString throws on an object or array
        // value. Both end in null.
        JsonParser.parseString(cuerpo).asJsonObject.get("mensaje")
            ?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) { null }

    /** El `code` y el `message` del cuerpo de error, si se dejan leer. Un cuerpo que no sea
     *  un objeto devuelve nulls y cae al mensaje generico. */
    private fun leerError(cuerpo: String): Pair<String?, String?> = try {
        // A non-object body (HTML, plain text, empty) throws here and gives null to null, so only
        // the HTTP status and the generic text decide.
        val obj = JsonParser.parseString(cuerpo).asJsonObject
        val code = obj.get("code")?.takeIf { !it.isJsonNull }?.asString
        val message = obj.get("message")?.takeIf { !it.isJsonNull }?.asString
        code to message
    } catch (_: Exception) { null to null }

    // --- Errores ---

    /** El mensaje para el asesor segun la respuesta. null si todo bien. Decide por el CODIGO
     *  HTTP y por el campo `code` del cuerpo de error, con el texto de `message` para
     *  distinguir casos dentro del mismo codigo. */
    fun mensajeDeError(r: RespuestaRpc, contexto: Contexto): String? {
        // Sin sesion: no hay status que mirar.
        if (r.sinSesion) return SESION_VENCIDA
        // La llamada caida (sin respuesta): sin red, o el mensaje generico.
        r.fallo?.let {
            // A failed call has no status to inspect. Network failures get SIN_CONEXION, and
            // anything else gets the context's generic text.
            return if (it is SinConexionException || ErroresDeRed.esDeRed(it)) SIN_CONEXION
            else porDefecto(contexto)
        }
        // Neither a failure nor a status: treated as a generic error, never as success.
        val status = r.status ?: return porDefecto(contexto)
        // Any 2xx counts as success, even if the body holds an error object.
        if (status in 200..299) return null
        if (status == 401) return SESION_VENCIDA
        val (code, message) = leerError(r.cuerpo)
        // Lowercased so the "jwt", "cerrada" and "no existe" checks ignore case. A missing message
        // becomes "" and matches none of them.
        val mensaje = (message ?: "").lowercase()
        // El servidor no conoce la funcion pedida.
        if (code == "PGRST202") return SERVIDOR_SIN_ACTUALIZAR
        // Sesion vencida: dos puertas a la misma salida.
        if (code == "PGRST301" || mensaje.contains("jwt")) return SESION_VENCIDA
        // Sin permiso para lo pedido.
        if (status == 403 || code == "42501") {
            return when (contexto) {
                Contexto.MIS_ACTIVOS ->
                    "Tu cuenta no aparece como personal de Orbe. Avísale a la oficina."
                Contexto.DE_UN_ASESOR ->
                    "Tu cuenta no puede ver los equipos de este asesor. Si debería poder, " +
                    "avísale a la oficina."
                Contexto.CONFIRMAR ->
                    "Solo quien recibió el equipo puede confirmar que lo tiene."
            }
        }
        // Datos invalidos: el mensaje del servidor dice cual.
        if (code == "22023" && contexto == Contexto.CONFIRMAR && mensaje.contains("cerrada")) {
            return "Ese equipo ya fue cerrado por el socio o por Orbe. Actualiza la lista para verlo."
        }
        if (code == "22023" && contexto == Contexto.DE_UN_ASESOR && mensaje.contains("no existe")) {
            return "No encontramos a este asesor."
        }
        return porDefecto(contexto)
    }

    /**
     * Only the confirm flow has its own generic text. Both viewing contexts share NO_SE_PUDO.
     */
    private fun porDefecto(contexto: Contexto): String =
        if (contexto == Contexto.CONFIRMAR) NO_SE_PUDO_CONFIRMAR else NO_SE_PUDO
}
