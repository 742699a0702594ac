/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * the in-memory tables, the seed loader and the helpers every RPC shares.
 */
package stubs.supabase

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

typealias Fila = MutableMap<String, Any?>

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A PostgREST/GoTrue-like error: HTTP status plus JSON body. */
class Falla(val status: Int, val cuerpo: Map<String, Any?>) : RuntimeException(cuerpo.toString())

/** Business error raised by an RPC (PL/pgSQL `raise exception` → 400 P0001). */
fun negocio(mensaje: String): Nothing =
    throw Falla(400, mapOf("code" to "P0001", "details" to null, "hint" to null, "message" to mensaje))

fun sinPermiso(mensaje: String = "Tu cuenta no tiene permiso para esto."): Nothing =
    throw Falla(403, mapOf("code" to "42501", "details" to null, "hint" to null, "message" to mensaje))

object Db {
    val tablas = HashMap<String, MutableList<Fila>>()
    val archivos = HashMap<String, ByteArray>()
    var zona: ZoneId = ZoneId.of("America/Caracas")
    /** Called after a row is inserted (the realtime push hangs from here). */
    var alInsertar: (String, Fila) -> Unit = { _, _ -> }

    fun t(n: String): MutableList<Fila> = tablas.getOrPut(n) { mutableListOf() }
    fun porId(n: String, id: Any?): Fila? = if (id == null) null else t(n).find { it["id"] == id }
    fun donde(n: String, vararg p: Pair<String, Any?>): List<Fila> = t(n).filter { f -> p.all { f[it.first] == it.second } }
    fun nueva(n: String, vararg p: Pair<String, Any?>): Fila {
        val f: Fila = linkedMapOf("id" to UUID.randomUUID().toString(), "created_at" to ahora())
        f.putAll(p)
        t(n).add(f)
        alInsertar(n, f)
        return f
    }
    /** Next number of a sequence kept in the table `secuencias`. */
    fun siguiente(nombre: String): Int {
        val f = t("secuencias").find { it["id"] == nombre } ?: linkedMapOf<String, Any?>("id" to nombre, "valor" to 0).also { t("secuencias").add(it) }
        f["valor"] = f.i("valor") + 1
        return f.i("valor")
    }
    val config: Fila get() = porId("config", "general") ?: linkedMapOf()

    /** Loads the seed: every table back to its start state. Dates like "@hoy-3", "@ahora-2h", "@hoy+1T15:30" are relative. */
    fun cargar(archivo: File) {
        val crudo: Map<String, Any?> = gson.fromJson(archivo.readText(), object : TypeToken<Map<String, Any?>>() {}.type)
        tablas.clear(); archivos.clear()
        val zonaTxt = ((crudo["countries"] as List<*>).first() as Map<*, *>)["zona_horaria"] as String
        zona = ZoneId.of(zonaTxt)
        for ((nombre, filas) in crudo) {
            if (nombre.startsWith("_")) continue
            // A file is its text, or its bytes as "base64:..." (the seed's pictures).
            if (nombre == "archivos") { (filas as Map<*, *>).forEach { (k, v) -> archivos[k as String] = (v as String).let {
                if (it.startsWith("base64:")) Base64.getDecoder().decode(it.removePrefix("base64:")) else it.toByteArray() } }; continue }
            for (f in filas as List<*>) t(nombre).add(resolver(f) as Fila)
        }
        // Loans carry their plan as "cuotas": [[vence, monto_usd, pagado_usd, con_gracia?], ...].
        for (l in t("loans")) {
            val plan = l.remove("cuotas") as? List<*> ?: continue
            plan.forEachIndexed { i, c ->
                c as List<*>
                t("installments").add(linkedMapOf("id" to "${l["id"]}-c${i + 1}", "loan_id" to l["id"], "numero" to i + 1,
                    "vence" to c[0], "monto_usd" to c[1], "pagado_usd" to c[2], "con_gracia" to (c.getOrNull(3) == true)))
            }
            l["cuotas_total"] = plan.size
        }
    }

    private fun resolver(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k as String to resolver(x) }
        is List<*> -> v.map { resolver(it) }
        is String -> if (v.startsWith("@")) fecha(v) else v
        is Double -> if (v % 1.0 == 0.0) v.toLong() else v
        else -> v
    }

    private fun fecha(v: String): String {
        val m = Regex("@(hoy|ahora)([+-]\\d+)?([dhm])?(?:T(\\d\\d:\\d\\d))?").matchEntire(v) ?: return v
        val (base, n, unidad, hora) = m.destructured
        val k = n.ifEmpty { "0" }.toLong()
        return if (base == "hoy") {
            val d = hoy().plusDays(k)
            if (hora.isEmpty()) d.toString() else iso(d.atTime(LocalTime.parse(hora)).atZone(zona).toOffsetDateTime())
        } else {
            val u = when (unidad) { "h" -> ChronoUnit.HOURS; "m" -> ChronoUnit.MINUTES; else -> ChronoUnit.DAYS }
            iso(OffsetDateTime.now(zona).plus(k, u))
        }
    }
}

// ── row and value helpers ──────────────────────────────────────────────────────────────────────
fun Fila.s(k: String): String? = this[k]?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
fun Fila.d(k: String): Double = (this[k] as? Number)?.toDouble() ?: 0.0
fun Fila.i(k: String): Int = (this[k] as? Number)?.toInt() ?: 0
fun Fila.b(k: String): Boolean = this[k] == true
fun r2(x: Double): Double = Math.round(x * 100.0) / 100.0
fun hoy(): LocalDate = LocalDate.now(Db.zona)
private val FORMATO_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
/** ISO-8601 with offset and always with seconds, in the server zone. */
fun iso(t: OffsetDateTime): String = t.atZoneSameInstant(Db.zona).format(FORMATO_ISO)
fun ahora(): String = iso(OffsetDateTime.now())
fun instante(ts: String): OffsetDateTime = OffsetDateTime.parse(ts).atZoneSameInstant(Db.zona).toOffsetDateTime()
fun diaDe(ts: Any?): String? = (ts as? String)?.let { if (it.length == 10) it else instante(it).toLocalDate().toString() }
fun horaDe(ts: Any?): String? = (ts as? String)?.let { instante(it).toLocalTime().toString().take(5) }
fun diasEntre(desde: String, hasta: LocalDate = hoy()): Int = ChronoUnit.DAYS.between(LocalDate.parse(desde), hasta).toInt()

// ── shared domain reads ────────────────────────────────────────────────────────────────────────
fun usuario(id: Any?): Fila? = Db.porId("system_users", id)
fun nombreDe(userId: Any?): String? = usuario(userId)?.s("full_name")
fun agente(id: Any?): Fila? = Db.porId("agents", id)
fun agenteDeUsuario(userId: Any?): Fila? = Db.t("agents").find { it["user_id"] == userId }
fun equipoDe(supervisorId: Any?): List<Fila> = Db.donde("agents", "supervisor_id" to supervisorId)
fun franquicia(id: Any?): Fila? = Db.porId("franchises", id)
fun pais(codigo: Any?): Fila? = Db.t("countries").find { it["codigo"] == codigo }
fun cliente(id: Any?): Fila? = Db.porId("clients", id)
fun clientesDe(agentId: Any?): List<Fila> = Db.donde("clients", "agent_id" to agentId)
fun cuotasDe(loanId: Any?): List<Fila> = Db.donde("installments", "loan_id" to loanId).sortedBy { it.i("numero") }
fun falta(c: Fila): Double = r2(c.d("monto_usd") - c.d("pagado_usd")).coerceAtLeast(0.0)
fun pendientesDe(loanId: Any?): List<Fila> = cuotasDe(loanId).filter { falta(it) > 0.004 }
fun prestamosDe(clientId: Any?): List<Fila> = Db.donde("loans", "client_id" to clientId)
fun prestamoVivo(clientId: Any?): Fila? = prestamosDe(clientId).firstOrNull { it["estado"] == "activo" }
fun vencida(c: Fila): Boolean = (c.s("vence") ?: "9") < hoy().toString()
/** Payments a user took or that went to its agent's cash box. */
fun pagosDe(yo: Fila): List<Fila> { val ag = agenteDeUsuario(yo["id"])?.get("id"); return Db.t("payments").filter { it["recibido_por"] == yo["id"] || (ag != null && it["caja_agent_id"] == ag) } }
fun pagosDeHoy(f: (Fila) -> Boolean): List<Fila> = Db.t("payments").filter { diaDe(it["created_at"]) == hoy().toString() && f(it) }

/** Overdue picture of a client: its live loan, pending and overdue instalments and the traffic light. */
class Situacion(val cliente: Fila) {
    val prestamo = prestamoVivo(cliente["id"])
    val pendientes = prestamo?.let { pendientesDe(it["id"]) } ?: emptyList()
    val vencidas = pendientes.filter { vencida(it) }
    val masVieja = pendientes.firstOrNull()
    val vencidoUsd = r2(vencidas.sumOf { falta(it) })
    val saldoUsd = r2(pendientes.sumOf { falta(it) })
    val diasAtraso = vencidas.firstOrNull()?.let { diasEntre(it.s("vence")!!) } ?: 0
    val conGracia = masVieja?.b("con_gracia") == true
    val semaforo = when { prestamo == null -> "gris"; diasAtraso > 7 -> "rojo"; diasAtraso > 0 -> "amarillo"; else -> "verde" }
    val recargoUsd = r2(vencidas.sumOf { falta(it) * 0.01 * diasEntre(it.s("vence")!!).coerceAtMost(30) })
}

/** Spreads [usd] over the loan's pending instalments, oldest first. Returns (instalment, applied) pairs and the surplus. */
fun repartir(loanId: Any?, usd: Double): Pair<List<Pair<Fila, Double>>, Double> {
    var resto = r2(usd)
    val partes = mutableListOf<Pair<Fila, Double>>()
    for (c in pendientesDe(loanId)) {
        if (resto <= 0.004) break
        val a = minOf(resto, falta(c))
        partes += c to r2(a); resto = r2(resto - a)
    }
    return partes to resto
}

/** Who can see an agent's data: the agent itself or its supervisor. */
fun puedeVerAgente(yo: Fila, agentId: Any?): Boolean {
    val a = agente(agentId) ?: return false
    return a["user_id"] == yo["id"] || a["supervisor_id"] == yo["id"]
}

/** Inserts an alert for a user (the realtime push fires from Db.alInsertar). */
fun alertar(userId: Any?, titulo: String, cuerpo: String, severidad: String = "info", tipo: String = "aviso", clientId: Any? = null, agentId: Any? = null): Fila =
    Db.nueva("alerts", "user_id" to userId, "titulo" to titulo, "cuerpo" to cuerpo, "severidad" to severidad, "tipo" to tipo,
        "client_id" to clientId, "agent_id" to agentId, "leida" to false, "atendida" to false, "creada" to ahora())
