package com.bravirel.agent.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.math.abs

/**
 * Las decisiones de la lista de cobros, en Kotlin puro: sin Android, sin
 * internet, sin reloj propio (las horas llegan como parámetros).
 */
object CobrosLogica {

    /** Horas que se guardan los cobros ya enviados. */
    const val HORAS_GUARDAR_ENVIADOS = 24L

    /** Fallas seguidas con el servidor antes de parar. */
    const val FALLAS_SEGUIDAS_PARA_PARAR = 3

    /** Esperas por carrera (choque de llaves). */
    const val INTENTOS_DE_CARRERA = 3

    /** PRUDENCIA de la app (no del servidor): cobros guardados sin enviar. */
    const val MAX_PENDIENTES_PRUDENCIA = 30

    /** PRUDENCIA de la app (no del servidor): USD sumados de los pendientes. */
    const val MAX_MONTO_USD_PRUDENCIA = 500.0

    /** Minutos de diferencia entre reloj y medidor antes de creer que movieron la hora. */
    const val TOLERANCIA_RELOJ_MIN_PRUDENCIA = 5

    /** Frases del servidor que piden esperar en vez de reintentar enseguida. */
    private val FRASES_QUE_ESPERAN = listOf("no hay tasa cargada")

    /**
     * "zion-8K2F" → "PEND-ZION": las primeras cuatro letras o números, en
     * mayúscula, rellenas con "0" si faltan. Es solo una marca hasta que llega
     * el definitivo.
     */
    fun codigoProvisional(llave: String): String {
        // Symbols are dropped before taking four characters, so "a-b" becomes "PEND-AB00". Input
        // with no letters or digits gives "PEND-0000".
        val limpia = llave.filter { it.isLetterOrDigit() }.uppercase()
        return "PEND-" + limpia.take(4).padEnd(4, '0')
    }

    /**
     * ¿La falla fue de RED? Un IOException pelado no cuenta; sus subclases sí.
     * Si la excepción no es de red ni de E/S, se mira su causa.
     */
    fun esFalloDeRed(e: Throwable?): Boolean {
        var actual = e
        while (actual != null) {
            when (actual) {
                is UnknownHostException -> return true
                is SocketException -> return true
                is InterruptedIOException -> return true
                is SSLException -> return true
                is IOException -> return actual.javaClass != IOException::class.java
            }
            actual = actual.cause
        }
        return false
    }

    /** ¿Este SQLSTATE es de los que no se arreglan reintentando? */
    private fun codigoDefinitivo(codigo: String?): Boolean {
        if (codigo.isNullOrBlank()) return false
        // These are SQLSTATE classes P0 (raised by the function), 22 (data exception) and 23
        // (constraint violation), plus 42501 (insufficient privilege).
        return codigo.startsWith("P0") ||
            codigo.startsWith("22") ||
            codigo.startsWith("23") ||
            codigo == "42501"
    }

    /** Código y mensaje de un error del servidor. */
    class InfoError(val codigo: String?, val mensaje: String?)

    /**
     * Saca el código y el mensaje de un error de PostgREST. El código viene
     * como "error_code" o "code"; el mensaje, en varias llaves según quién hable.
     */
    fun infoError(cuerpo: String): InfoError {
        return try {
            val obj = JsonParser.parseString(cuerpo).asJsonObject
            fun campo(nombre: String): String? {
                val el = obj.get(nombre) ?: return null
                if (el.isJsonNull) return null
                return el.asString
            }
            // "code" solo se mira cuando "error_code" no viene en el cuerpo
            val codigo = if (obj.has("error_code")) campo("error_code") else campo("code")
            val mensaje = listOf("message", "msg", "error_description", "hint")
                .firstNotNullOfOrNull { k -> campo(k)?.takeIf { it.isNotBlank() } }
            InfoError(codigo, mensaje)
        } catch (e: Exception) {
            // A body that is not a JSON object, or a field that is not a primitive, yields both
            // null. Classification then relies only on the status code and the raw body.
            InfoError(null, null)
        }
    }

    /** Clasifica la respuesta de un envío en un [Veredicto]. */
    fun clasificar(r: RespuestaRpc, choqueDeLlaveEsCarrera: Boolean = false): Veredicto {
        if (r.sinSesion) return Veredicto.SesionVencida

        // Primero las fallas que nacieron FUERA de la respuesta: si hubo falla,
        // no hay código de estado que mirar.
        val fallo = r.fallo
        if (fallo != null) {
            // Any IOException counts as no network here, even a bare one, which esFalloDeRed
            // rejects. Other exceptions count only if a network cause sits somewhere in their
            // chain.
            return if (fallo is IOException || esFalloDeRed(fallo)) Veredicto.SinRed(fallo.message)
            else Veredicto.Reintentar("Falló algo inesperado: ${fallo.message ?: fallo.javaClass.simpleName}")
        }

        // A missing status with no failure is also treated as no network.
        val code = r.status ?: return Veredicto.SinRed(null)
        if (code in 200..299) return Veredicto.Ok(r.cuerpo)

        val info = infoError(r.cuerpo)
        val pgCode = info.codigo
        val mensaje = info.mensaje

        // Choque de llave por dos envíos del mismo cobro a la vez: se reintenta.
        if (choqueDeLlaveEsCarrera && pgCode == "23505") {
            return Veredicto.Reintentar("El servidor recibió este cobro dos veces a la vez; se confirma en el próximo intento.")
        }

        // Vencida: el 401, o PostgREST con su "JWT expired"
        // aunque el código http no lo dijera.
        val vencida = code == 401 || pgCode == "PGRST301" ||
            r.cuerpo.contains("JWT expired", ignoreCase = true)
        if (vencida) return Veredicto.SesionVencida

        // La función no existe en el servidor.
        if (code == 404 || pgCode == "PGRST202" || pgCode == "42883") {
            return Veredicto.FuncionNoExiste
        }

        // 408/425/429: el servidor está ocupado; se reintenta.
        if (code == 408 || code == 425 || code == 429) return Veredicto.Reintentar("El servidor está ocupado (código $code).")

        // El servidor pidió esperar con una de sus frases conocidas.
        if (mensaje != null && FRASES_QUE_ESPERAN.any { mensaje.contains(it, ignoreCase = true) }) {
            return Veredicto.Esperar(mensaje)
        }

        // Error de PostgREST sin código http útil: se nombra igual.
        if (pgCode != null && pgCode.startsWith("PGRST")) {
            return Veredicto.Reintentar("El servidor no entendió la petición ($pgCode).")
        }

        // 5xx: se reintenta, salvo que el código de Postgres sea definitivo.
        if (code in 500..599) {
            return if (codigoDefinitivo(pgCode)) {
                Veredicto.Rechazo(pgCode, textoRechazo(pgCode, mensaje))
            } else {
                Veredicto.Reintentar("El servidor falló (código $code).")
            }
        }

        // 4xx: el servidor leyó la petición y dijo que no. Reintentar no sirve.
        if (code in 400..499) {
            return Veredicto.Rechazo(pgCode, textoRechazo(pgCode, mensaje))
        }

        return Veredicto.Reintentar("Respuesta inesperada del servidor (código $code).")
    }

    /** El texto de un rechazo: el permiso aparte, si no el mensaje del servidor. */
    private fun textoRechazo(pgCode: String?, mensaje: String?): String = when {
        pgCode == "42501" -> "Tu cuenta no tiene permiso para registrar este cobro."
        !mensaje.isNullOrBlank() -> mensaje.trim()
        else -> "El servidor no aceptó este cobro."
    }

    /** Espera antes de reintentar: 30 s, 60, 2 min... con techo de 15 min. */
    fun esperaMs(intentos: Int): Long {
        val base = 30_000L
        val techo = 15 * 60_000L
        val i = (intentos - 1).coerceIn(0, 6)
        // Attempt 1 waits 30 s, 2 waits 60 s, 3 waits 2 min, 4 waits 4 min and 5 waits 8 min. From
        // attempt 6 (30 s × 32 = 16 min) the 15 min cap applies. Zero or negative attempts give 30
        // s, and the shift is never more than 6.
        return (base shl i).coerceAtMost(techo)
    }

    /**
     * Lee los límites de la cola que manda el servidor. Si falta
     * "max_pendientes" o "max_monto_usd", o no son positivos, devuelve null.
     */
    fun leerLimites(cuerpo: String): LimitesCola? {
        return try {
            val obj = JsonParser.parseString(cuerpo).asJsonObject
            // The number is truncated, so 30.9 becomes 30 and 0.5 becomes 0, which is then
            // rejected. A quoted number like "30" is not a number and gives null.
            val maxP = leerLimitesNum(obj, "max_pendientes")?.toInt() ?: return null
            val maxU = leerLimitesNum(obj, "max_monto_usd") ?: return null
            if (maxP <= 0 || maxU <= 0) return null
            LimitesCola(
                maxP,
                maxU,
                leerLimitesNum(obj, "horas_revision")?.toInt(),
                leerLimitesNum(obj, "tolerancia_reloj_min")?.toInt(),
                true,
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun leerLimitesNum(obj: JsonObject, llave: String): Double? {
        val el = obj.get(llave) ?: return null
        if (!el.isJsonPrimitive || !el.asJsonPrimitive.isNumber) return null
        return el.asDouble
    }

    /** ¿Este cobro sigue sin enviar ("pendiente" o "enviando")? */
    fun estaSinEnviar(c: CobroEnCola): Boolean =
        c.estado == "pendiente" || c.estado == "enviando"

    /**
     * Motivo por el que un cobro NUEVO no cabe en la cola sin enviar, o null si
     * cabe. Mira cuántos hay y la suma de sus USD estimados.
     */
    fun motivoLimite(
        sinEnviar: List<CobroEnCola>,
        nuevoUsd: Double?,
        l: LimitesCola,
    ): String? {
        // The note is added only when the limits did not come from the server.
        val leyenda = if (l.deServidor) ""
        else " (límite de prudencia de la app: no se pudieron traer los de la oficina)"
        // This counts the new row too. With a maximum of 30 and 30 already stored, the new row is
        // refused.
        if (sinEnviar.size + 1 > l.maxPendientes) {
            return "Ya tienes ${sinEnviar.size} cobros guardados sin enviar y el máximo sin conexión es ${l.maxPendientes}$leyenda. Busca señal para enviarlos antes de guardar otro."
        }
        // Rows with no USD estimate add 0 to the sum.
        val yaHay = sinEnviar.sumOf { it.montoUsdEstimado ?: 0.0 } + (nuevoUsd ?: 0.0)
        // Half a cent of slack, so floating sums at the limit pass. For example, 499.999999 +
        // 0.000002 against 500 is accepted.
        if (yaHay > l.maxMontoUsd + 0.005) {
            return "Los cobros guardados sin enviar sumarían ${Montos.usd(yaHay)} y el máximo sin conexión es ${Montos.usd(l.maxMontoUsd)}$leyenda. Busca señal para enviarlos antes de guardar otro."
        }
        return null
    }

    /**
     * Completa el estimado en USD de las filas que no lo traen, preguntando
     * [tasaDe] por su moneda. Sin moneda, en USD o sin tasa conocida, la fila
     * queda como estaba.
     */
    fun conEstimado(
        sinEnviar: List<CobroEnCola>,
        tasaDe: (String) -> Double?,
    ): List<CobroEnCola> =
        sinEnviar.map { c ->
            if (c.montoUsdEstimado != null) {
                c
            } else {
                val moneda = c.moneda
                val tasa = if (moneda.isNullOrBlank() || moneda.equals("USD", true)) null
                    else tasaDe(moneda)
                // Rates of zero or below leave the row unchanged, which avoids dividing by them.
                if (tasa == null || tasa <= 0.0) c
                else c.copy(montoUsdEstimado = c.monto / tasa)
            }
        }

    /**
     * Sin estimado en USD, un cobro en otra moneda no se puede guardar sin
     * internet: no hay cómo medirlo contra el tope.
     */
    fun motivoSinTasaParaGuardar(
        moneda: String,
        estimadoUsd: Double?,
    ): String? {
        if (moneda.equals("USD", true)) return null
        if (estimadoUsd != null) return null
        return "Sin internet no se puede guardar un cobro en $moneda: esta app todavía no ha visto la tasa de $moneda y no puede medir el tope de cobros sin señal. Cobra en USD o busca señal para guardarlo."
    }

    /**
     * ¿La hora del teléfono se movió desde que se cobró?
     *
     * Compara lo que avanzó el reloj con lo que avanzó el medidor desde el
     * cobro; true si la diferencia pasa de [toleranciaMin] minutos.
     */
    fun relojMovido(c: CobroEnCola, ahoraMs: Long, ahoraElapsedMs: Long, toleranciaMin: Int): Boolean {
        val elapsedCobro = c.elapsedMs
        // The meter resets on reboot, so a smaller current value gives no valid baseline.
        if (ahoraElapsedMs < elapsedCobro) return false  // el medidor volvió a empezar: no se puede comparar
        val transcurrido = ahoraElapsedMs - elapsedCobro
        val reloj = ahoraMs - c.cobradoAtMs
        // Example: the meter advanced 3,600,000 ms while the clock advanced 3,900,000 ms. The
        // difference is 300,000 ms, exactly 5 min, which is not above a tolerance of 5. A negative
        // tolerance is treated as 0.
        return abs(reloj - transcurrido) > toleranciaMin.coerceAtLeast(0) * 60_000L
    }

    /** Dos decimales con punto: 666.6666... sale "666.67". */
    fun dos(v: Double): String = String.format(Locale.US, "%.2f", v)

    /** El monto que se ve en la tarjeta, con su moneda (USD si no trae). */
    fun montoTexto(c: CobroEnCola): String =
        Montos.conMoneda(c.monto, c.moneda ?: "USD")

    /** "1 cobro" / "3 cobros": el sustantivo según la cantidad. */
    fun cuentaTexto(n: Int, singular: String, plural: String): String =
        "$n ${if (n == 1) singular else plural}"

    /** El motivo para NO enviar el corte, o null si se puede enviar. */
    fun motivoParaNoEnviarCorte(hayInternet: Boolean, sinEnviar: Int): String? = when {
        sinEnviar > 0 && !hayInternet ->
            "Tienes ${cuentaTexto(sinEnviar, "cobro guardado", "cobros guardados")} sin enviar y no hay internet. Envía primero tus cobros guardados cuando tengas señal; el corte exige conexión."
        // The same phrase is used for singular and plural here.
        sinEnviar > 0 ->
            "Envía primero tus cobros guardados (${cuentaTexto(sinEnviar, "por enviar", "por enviar")}). Toca «Enviar ahora» en Cobros pendientes y vuelve a hacer tu corte."
        !hayInternet ->
            "Para enviar el corte necesitas conexión a internet. Tus cobros siguen guardados."
        else -> null
    }

    /** La frase de estado de una tarjeta. */
    fun etiquetaEstado(c: CobroEnCola): String = when (c.estado) {
        "enviado" -> if (c.recibo.isNullOrBlank()) "Enviado" else "Enviado · recibo ${c.recibo}"
        "enviando" -> "Enviando…"
        "rechazado" -> "Rechazado: ${c.motivo ?: "el servidor no lo aceptó"}"
        "pendiente" -> "Pendiente de enviar"
        else -> ""
    }

    /**
     * Por qué un cobro pendiente sigue esperando, o null si no hace falta
     * nota.
     */
    fun notaDeEspera(c: CobroEnCola): String? {
        if (c.estado != "pendiente") return null
        return when {
            // Order matters: a moved clock outranks review, and review outranks the server's
            // message.
            c.relojMovido -> "Cambió la hora del teléfono desde que cobraste: la oficina revisará la hora de este cobro."
            c.revisar -> "La oficina lo va a revisar."
            // el texto del servidor tal cual, una vez que hubo intentos
            !c.motivo.isNullOrBlank() && c.intentos > 0 -> c.motivo
            else -> null
        }
    }
}
