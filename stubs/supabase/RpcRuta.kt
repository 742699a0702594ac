/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * route, visits, rates, payments and receipts, offline-queued payments, overdue ladder and locks,
 * IMEI checks and live location.
 */
package stubs.supabase

import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun cuotaJson(q: Fila) = mapOf("installment_id" to q["id"], "numero" to q.i("numero"), "vence" to q["vence"], "falta_usd" to falta(q), "vencida" to vencida(q))

private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return r2(12742 * asin(sqrt(h)))
}

/** The country row of an agent (through its franchise). */
fun paisDeAgente(ag: Fila?): Fila? = pais(franquicia(ag?.get("franchise_id"))?.get("pais"))

/** A client the caller may work on: of its portfolio, assigned to it today, or of its team (supervisor). */
fun clienteVisible(c: Llamada, id: String?): Fila {
    val cl = cliente(id ?: negocio("Falta el cliente.")) ?: negocio("Ese cliente no existe.")
    val yo = c.usuario
    val asignado = agenteDeUsuario(yo["id"])?.let { a -> Db.donde("route_assignments", "client_id" to cl["id"], "agent_id" to a["id"], "estado" to "activa").isNotEmpty() } == true
    if (!puedeVerAgente(yo, cl["agent_id"]) && !asignado) sinPermiso("Ese cliente no es de tu cartera.")
    return cl
}

/** Records a payment: spreads it over the loan (oldest instalment first), fills the cash box and pending commitments. */
fun registrarPago(quien: Fila, ag: Fila, cuota: Fila, montoLocal: Double, tasa: Double, moneda: String, metodo: String, referencia: String?,
                  llave: String?, enCaja: Boolean = metodo == "cash", cobradoAt: String? = null): Fila {
    llave?.let { k -> Db.t("payments").find { it["idempotency_key"] == k }?.let { return it } }
    if (montoLocal <= 0) negocio("El monto debe ser mayor que cero.")
    if (tasa <= 0) negocio("La tasa de cambio no es válida.")
    if (metodo != "cash" && referencia.isNullOrBlank()) negocio("Falta la referencia del pago.")
    if (moneda != "USD" && moneda != paisDeAgente(ag)?.get("moneda")) negocio("La moneda $moneda no está habilitada para cobrar aquí.")
    val loan = Db.porId("loans", cuota["loan_id"])!!
    val usd = r2(montoLocal / tasa)
    val (partes, sobra) = repartir(loan["id"], usd)
    if (partes.isEmpty()) negocio("Ese crédito ya no tiene cuotas por cobrar.")
    if (sobra > 0.01) negocio("El monto supera lo que debe el cliente por ${r2(sobra)} USD.")
    partes.forEach { (q, a) -> q["pagado_usd"] = r2(q.d("pagado_usd") + a) }
    if (pendientesDe(loan["id"]).isEmpty()) loan["estado"] = "pagado"
    val p = Db.nueva("payments", "numero" to "R-%06d".format(Db.siguiente("recibo")), "installment_id" to partes.first().first["id"],
        "loan_id" to loan["id"], "client_id" to loan["client_id"], "agent_id" to loan["agent_id"], "recibido_por" to quien["id"], "caja_agent_id" to ag["id"],
        "monto_local" to montoLocal, "moneda" to moneda, "tasa" to tasa, "usd" to usd, "metodo" to metodo, "referencia" to referencia,
        "idempotency_key" to llave, "cobrado_at" to cobradoAt, "en_caja" to enCaja, "corte_id" to null,
        "detalle" to partes.map { (q, a) -> mapOf("installment_id" to q["id"], "numero" to q.i("numero"), "vence" to q["vence"], "aplicado_usd" to a) })
    if (enCaja) ag["caja_usd"] = r2(ag.d("caja_usd") + usd)
    if (Situacion(cliente(loan["client_id"])!!).vencidoUsd <= 0.004)
        Db.donde("lock_requests", "client_id" to loan["client_id"], "estado" to "aprobado").forEach { it["estado"] = "liberado"; it["liberado_at"] = ahora() }
    var resto = usd
    for (cm in Db.donde("commitments", "client_id" to loan["client_id"], "estado" to "pendiente").sortedBy { it.s("vence_at") }) {
        val toma = minOf(resto, r2(cm.d("monto_usd") - cm.d("pagado_usd"))).coerceAtLeast(0.0)
        cm["pagado_usd"] = r2(cm.d("pagado_usd") + toma); resto = r2(resto - toma)
        if (cm.d("pagado_usd") >= cm.d("monto_usd") - 0.004) { cm["estado"] = "cumplido"; cm["cumplido_at"] = ahora() }
    }
    return p
}

/** The day's route of an agent: clients owing up to that day, assigned for that day, or paid / visited that day. */
fun rutaDe(ag: Fila, fecha: LocalDate, lat: Double? = null, lng: Double? = null): Map<String, Any?> {
    val dia = fecha.toString()
    val asignadas = Db.donde("route_assignments", "agent_id" to ag["id"], "fecha" to dia, "estado" to "activa")
    val pagos = Db.t("payments").filter { diaDe(it["created_at"]) == dia }
    val visitas = Db.donde("visits", "fecha" to dia)
    val ids = (clientesDe(ag["id"]).filter { cl -> Situacion(cl).pendientes.any { it.s("vence")!! <= dia } || pagos.any { it["client_id"] == cl["id"] } }.map { it["id"] } +
        asignadas.map { it["client_id"] }).distinct()
    val filas = ids.mapNotNull(::cliente).map { cl ->
        val s = Situacion(cl)
        val q = s.masVieja
        val debe = r2(s.pendientes.filter { it.s("vence")!! <= dia }.sumOf { falta(it) })
        val cobrado = r2(pagos.filter { it["client_id"] == cl["id"] }.sumOf { it.d("usd") })
        val asig = asignadas.find { it["client_id"] == cl["id"] }
        val visita = visitas.filter { it["client_id"] == cl["id"] }.maxByOrNull { it.s("created_at")!! }
        val urgencia = when {
            debe <= 0.004 && cobrado > 0 -> "cobrado"; s.conGracia -> "gracia"; s.diasAtraso > 0 -> "vencida"
            q?.get("vence") == dia -> "hoy"; else -> "proxima"
        }
        mapOf("client_id" to cl["id"], "nombre" to cl["nombre"], "cedula" to cl["cedula"], "telefono" to cl["telefono"], "direccion" to cl["direccion"],
            "distancia_km" to if (lat != null && lng != null && cl["lat"] != null) km(lat, lng, cl.d("lat"), cl.d("lng")) else null,
            "loan_id" to s.prestamo?.get("id"), "installment_id" to q?.get("id"), "cuota" to (q?.i("numero") ?: 0), "cuotas_total" to (s.prestamo?.i("cuotas_total") ?: 0),
            "vence" to q?.get("vence"), "dias_vencido" to s.diasAtraso, "monto_usd" to (q?.let { falta(it) } ?: 0.0), "debe_hoy_usd" to debe,
            "cobrado_hoy_usd" to cobrado, "con_gracia" to s.conGracia, "urgencia" to urgencia,
            "visita_hoy" to visita?.let { mapOf("resultado" to it["resultado"], "promesa_fecha" to it["promesa_fecha"], "nota" to it["nota"]) },
            "asignada_por_supervisor" to (asig != null), "asignada_por" to asig?.get("rol"), "asignacion_nota" to asig?.get("nota"))
    }
    val orden = listOf("vencida", "hoy", "gracia", "proxima", "cobrado")
    val ruta = if (lat != null && lng != null) filas.sortedBy { (it["distancia_km"] as Double?) ?: 1e9 }
        else filas.sortedWith(compareBy({ orden.indexOf(it["urgencia"]) }, { -(it["dias_vencido"] as Int) }))
    return mapOf("fecha" to dia, "visitas" to ruta.size, "en_mora" to ruta.count { (it["dias_vencido"] as Int) > 0 },
        "con_gracia" to ruta.count { it["con_gracia"] == true }, "por_cobrar_usd" to r2(ruta.sumOf { it["debe_hoy_usd"] as Double }),
        "por_cobrar_hoy_usd" to r2(ids.mapNotNull(::cliente).sumOf { cl -> Situacion(cl).pendientes.filter { it["vence"] == dia }.sumOf { falta(it) } }),
        "cobrado_hoy_usd" to r2(ruta.sumOf { it["cobrado_hoy_usd"] as Double }),
        "visitados" to ruta.count { it["visita_hoy"] != null || (it["cobrado_hoy_usd"] as Double) > 0.004 },
        "con_ubicacion" to (lat != null && lng != null), "ruta" to ruta)
}

private fun luhn(imei: String): Boolean = imei.length == 15 && imei.all { it.isDigit() } &&
    imei.reversed().mapIndexed { i, ch -> val d = ch - '0'; if (i % 2 == 1) (d * 2).let { it / 10 + it % 10 } else d }.sum() % 10 == 0

private fun escalera(cl: Fila): Map<String, Any?> {
    val s = Situacion(cl)
    val desde = s.vencidas.firstOrNull()?.s("vence")
    val aviso = Db.donde("mora_notices", "client_id" to cl["id"]).filter { desde != null && diaDe(it["created_at"])!! >= desde }.minByOrNull { it.s("created_at")!! }
    val horas = Db.config.i("horas_de_aviso")
    val podra = aviso?.let { instante(it.s("created_at")!!).plusHours(horas.toLong()) }
    val candado = Db.donde("lock_requests", "client_id" to cl["id"]).lastOrNull { it["estado"] == "pendiente" || it["estado"] == "aprobado" }
    val escalon = when {
        candado?.get("estado") == "aprobado" -> "candado_activo"; candado != null -> "candado_solicitado"; s.diasAtraso == 0 -> "al_dia"
        aviso == null -> "sin_aviso"; podra!!.isAfter(OffsetDateTime.now()) -> "esperando_las_horas"; else -> "puede_pedir"
    }
    val queHacer = mapOf("candado_activo" to "El equipo está bloqueado. Cobra lo vencido para liberarlo.", "candado_solicitado" to "Tu supervisor está revisando el candado.",
        "al_dia" to "El cliente está al día.", "sin_aviso" to "Avísale al cliente de su mora y regístralo aquí.",
        "esperando_las_horas" to "Ya le avisaste. Espera las $horas horas antes de pedir el candado.", "puede_pedir" to "Ya puedes pedir el candado si no paga.")
    return mapOf("cliente" to cl["nombre"], "client_id" to cl["id"], "escalon" to escalon, "dias_mora" to s.diasAtraso, "vencido_usd" to s.vencidoUsd,
        "primer_aviso" to aviso?.get("created_at"), "puede_pedir_candado" to (escalon == "puede_pedir"), "podra_pedir_desde" to podra?.let(::iso),
        "horas_de_aviso" to horas, "que_hacer" to queHacer[escalon])
}

fun registrarRuta() {
    rpc("rpc_mi_ruta_hoy") { c -> rutaDe(c.agente, hoy(), c.d("p_lat"), c.d("p_lng")) }

    rpc("rpc_registrar_visita") { c ->
        val a = c.agente
        val cl = clienteVisible(c, c.s("p_client_id"))
        val resultado = c.req("p_resultado")
        if (resultado == "promesa" && c.s("p_promesa_fecha") == null) negocio("Indica la fecha en que promete pagar.")
        val v = Db.nueva("visits", "agent_id" to a["id"], "client_id" to cl["id"], "resultado" to resultado, "nota" to c.s("p_nota"),
            "promesa_fecha" to c.s("p_promesa_fecha"), "fecha" to hoy().toString(), "lat" to c.d("p_lat"), "lng" to c.d("p_lng"))
        mapOf("success" to true, "visita_id" to v["id"], "mensaje" to "Visita registrada.")
    }

    rpc("rpc_tasa_cobro") { c ->
        val q = Db.porId("installments", c.s("p_installment_id")) ?: negocio("Esa cuota no existe.")
        val p = paisDeAgente(agente(Db.porId("loans", q["loan_id"])?.get("agent_id")))
        val moneda = c.req("p_currency_code").uppercase()
        when (moneda) {
            "USD" -> mapOf("available" to true, "efectiva" to 1.0, "diferencial" to 0.0, "mercado" to "USD", "fuente" to "fija", "motivo" to null)
            p?.get("moneda") -> mapOf("available" to true, "efectiva" to r2(p!!.d("tasa") * (1 + p.d("diferencial"))), "diferencial" to p.d("diferencial"),
                "mercado" to p["mercado"], "fuente" to p["fuente"], "motivo" to null)
            else -> mapOf("available" to false, "efectiva" to 0.0, "diferencial" to 0.0, "mercado" to null, "fuente" to null, "motivo" to "La moneda $moneda no está habilitada aquí.")
        }
    }

    rpc("rpc_saldo_a_cobrar") { c ->
        val q = Db.porId("installments", c.s("p_installment_id")) ?: negocio("Esa cuota no existe.")
        val loan = Db.porId("loans", q["loan_id"])!!
        clienteVisible(c, loan.s("client_id"))
        val pend = pendientesDe(loan["id"])
        val vieja = pend.firstOrNull()
        val venc = pend.filter { vencida(it) }
        mapOf("disponible" to (vieja != null), "motivo" to if (vieja == null) "Este crédito ya está pagado." else null, "loan_id" to loan["id"],
            "cuota_mas_vieja" to vieja?.let(::cuotaJson), "es_la_mas_vieja" to (vieja?.get("id") == q["id"]), "cuotas_vencidas" to venc.size,
            "vencido_usd" to r2(venc.sumOf { falta(it) }), "saldo_total_usd" to r2(pend.sumOf { falta(it) }), "cuotas" to pend.map(::cuotaJson),
            "aviso" to if (vieja != null && vieja["id"] != q["id"]) "El cobro se aplica primero a la cuota ${vieja.i("numero")}, la más vieja." else null)
    }

    rpc("rpc_vista_previa_pago") { c ->
        val loan = Db.porId("loans", c.s("p_loan_id")) ?: negocio("Ese crédito no existe.")
        clienteVisible(c, loan.s("client_id"))
        val (partes, sobra) = repartir(loan["id"], c.d("p_monto_usd") ?: 0.0)
        val aplica = partes.map { (q, a) ->
            mapOf("numero" to q.i("numero"), "vence" to q["vence"], "usd" to a, "tipo" to when { vencida(q) -> "vencida"; q["vence"] == hoy().toString() -> "hoy"; else -> "adelantada" })
        }
        val adelanto = aplica.filter { it["tipo"] == "adelantada" }
        mapOf("aplica" to aplica, "adelanta_cuotas" to adelanto.size, "adelanta_usd" to r2(adelanto.sumOf { it["usd"] as Double }), "sobrante_usd" to sobra)
    }

    rpc("rpc_record_payment") { c ->
        val yo = c.usuario
        val q = Db.porId("installments", c.s("p_installment_id")) ?: negocio("Esa cuota no existe.")
        val ag = agente(c.s("p_agent_id") ?: agenteDeUsuario(yo["id"])?.get("id")) ?: negocio("Falta el asesor.")
        if (ag["user_id"] != yo["id"] && ag["supervisor_id"] != yo["id"]) sinPermiso("No puedes cobrar a nombre de otro asesor.")
        clienteVisible(c, Db.porId("loans", q["loan_id"])!!.s("client_id"))
        val moneda = c.s("p_currency_code")?.uppercase() ?: "USD"
        val p = registrarPago(yo, ag, q, c.d("p_amount_ves") ?: 0.0, if (moneda == "USD") 1.0 else c.d("p_exchange_rate") ?: 0.0, moneda,
            c.s("p_method") ?: "cash", c.s("p_reference"), c.s("p_idempotency_key"))
        mapOf("success" to true, "payment_id" to p["id"], "numero" to p["numero"], "applied_usd" to p["usd"])
    }

    rpc("rpc_recibo_pago") { c ->
        val p = Db.porId("payments", c.s("p_payment_id")) ?: negocio("Ese pago no existe.")
        if (p["recibido_por"] != c.usuario["id"] && !puedeVerAgente(c.usuario, p["agent_id"])) sinPermiso("Ese recibo no es tuyo.")
        val cl = cliente(p["client_id"])
        val loan = Db.porId("loans", p["loan_id"])!!
        val q = Db.porId("installments", p["installment_id"])!!
        val cuotas = cuotasDe(loan["id"])
        val ag = agente(p["agent_id"])
        val pa = paisDeAgente(ag)
        @Suppress("UNCHECKED_CAST") val det = p["detalle"] as List<Map<String, Any?>>
        mapOf("numero" to p["numero"], "fecha" to p["created_at"], "empresa" to "Zion", "franquicia" to franquicia(ag?.get("franchise_id"))?.get("nombre"),
            "cobrador" to nombreDe(p["recibido_por"]), "cliente" to mapOf("id" to cl?.get("id"), "nombre" to cl?.get("nombre"), "cedula" to cl?.get("cedula"), "telefono" to cl?.get("telefono")),
            "prestamo" to mapOf("id" to loan["id"], "principal_usd" to loan.d("principal_usd"), "cuotas_total" to cuotas.size,
                "cuotas_pagadas" to cuotas.count { falta(it) <= 0.004 }, "saldo_restante_usd" to r2(cuotas.sumOf { falta(it) })),
            "cuota" to mapOf("numero" to q.i("numero"), "vence" to q["vence"], "monto_usd" to q.d("monto_usd"), "pagado_usd" to q.d("pagado_usd"),
                "estado" to if (falta(q) <= 0.004) "pagada" else "parcial"),
            "moneda" to p["moneda"], "monto_local" to p.d("monto_local"), "acreditado_usd" to p.d("usd"),
            "tasa" to mapOf("aplicada" to p.d("tasa"), "referencia" to if (p["moneda"] == "USD") 1.0 else pa?.d("tasa"), "mercado" to pa?.get("mercado"), "diferencial" to pa?.d("diferencial")),
            "detalle" to det.map { mapOf("numero" to it["numero"], "vence" to it["vence"], "aplicado_usd" to it["aplicado_usd"]) },
            "cuotas_cubiertas" to det.count { d -> Db.porId("installments", d["installment_id"])?.let { falta(it) <= 0.004 } == true },
            "metodo" to p["metodo"], "referencia" to p["referencia"], "firma" to Integer.toHexString("${p["id"]}|${p["usd"]}|${p["numero"]}".hashCode()).uppercase(),
            "payment_id" to p["id"])
    }

    rpc("rpc_mis_cobros_hoy") { c ->
        val mios = pagosDe(c.usuario).filter { diaDe(it["created_at"]) == hoy().toString() }.sortedBy { it.s("created_at") }
        mapOf("fecha" to hoy().toString(), "total_usd" to r2(mios.sumOf { it.d("usd") }), "cobros" to mios.map { p ->
            mapOf("payment_id" to p["id"], "recibo" to p["numero"], "cliente" to cliente(p["client_id"])?.get("nombre"),
                "cuota" to (Db.porId("installments", p["installment_id"])?.i("numero") ?: 0), "monto_local" to p.d("monto_local"), "moneda" to p["moneda"],
                "usd" to p.d("usd"), "metodo" to p["metodo"], "hora" to horaDe(p["created_at"]))
        })
    }

    // ── payments saved offline on the phone ────────────────────────────────────────────────────
    rpc("rpc_cobro_sin_conexion_anotar") { c ->
        val a = c.agente
        val k = c.req("p_idempotency_key")
        val f = Db.t("offline_payments").find { it["llave"] == k } ?: run {
            val q = Db.porId("installments", c.s("p_installment_id")) ?: negocio("Esa cuota no existe.")
            val cobrado = c.req("p_cobrado_at")
            val viejo = instante(cobrado).isBefore(OffsetDateTime.now().minusHours(Db.config.i("horas_revision").toLong()))
            val moneda = c.s("p_moneda") ?: "USD"
            val tasa = if (moneda == "USD") 1.0 else c.d("p_tasa_vista") ?: paisDeAgente(a)?.d("tasa") ?: 1.0
            Db.nueva("offline_payments", "llave" to k, "agent_id" to a["id"], "installment_id" to q["id"], "monto" to c.d("p_monto"), "moneda" to moneda,
                "monto_usd_estimado" to r2((c.d("p_monto") ?: 0.0) / tasa), "forma" to c.s("p_forma"), "referencia" to c.s("p_referencia"), "cobrado_at" to cobrado,
                "tasa_vista" to c.d("p_tasa_vista"), "lat" to c.d("p_lat"), "lng" to c.d("p_lng"), "recibido_at" to ahora(),
                "estado" to if (viejo) "por_revisar" else "anotado", "requiere_revision" to viejo,
                "motivo_revision" to if (viejo) "Cobrado hace más de ${Db.config.i("horas_revision")} horas." else null)
        }
        mapOf("ok" to true, "id" to f["id"], "estado" to f["estado"])
    }

    rpc("rpc_cobro_sin_conexion_asentado") { c ->
        val f = Db.t("offline_payments").find { it["llave"] == c.req("p_idempotency_key") && puedeVerAgente(c.usuario, it["agent_id"]) } ?: negocio("Ese cobro guardado no existe.")
        f["estado"] = "asentado"; f["payment_id"] = c.s("p_payment_id"); f["asentado_at"] = ahora()
        mapOf("ok" to true, "estado" to "asentado")
    }

    rpc("rpc_cobro_sin_conexion_rechazado") { c ->
        val f = Db.t("offline_payments").find { it["llave"] == c.req("p_idempotency_key") && puedeVerAgente(c.usuario, it["agent_id"]) } ?: negocio("Ese cobro guardado no existe.")
        f["estado"] = "rechazado"; f["motivo_rechazo"] = c.s("p_motivo"); f["rechazado_at"] = ahora()
        mapOf("ok" to true, "estado" to "rechazado")
    }

    rpc("rpc_supervisor_enviar_cobro_guardado") { c ->
        val ag = c.delEquipo(c.s("p_agent_id"))
        val q = Db.porId("installments", c.s("p_installment_id")) ?: negocio("Esa cuota no existe.")
        val moneda = c.s("p_moneda")?.uppercase() ?: "USD"
        val tasa = if (moneda == "USD") 1.0 else c.d("p_tasa_vista") ?: paisDeAgente(ag)?.d("tasa") ?: 0.0
        val p = registrarPago(c.usuario, ag, q, c.d("p_monto") ?: 0.0, tasa, moneda, c.s("p_forma") ?: "cash", c.s("p_referencia"), c.s("p_idempotency_key"), cobradoAt = c.s("p_cobrado_at"))
        Db.t("offline_payments").find { it["llave"] == c.s("p_idempotency_key") }?.let { it["estado"] = "asentado"; it["payment_id"] = p["id"] }
        mapOf("success" to true, "payment_id" to p["id"], "numero" to p["numero"])
    }

    // ── overdue ladder and locks ───────────────────────────────────────────────────────────────
    rpc("rpc_escalera_cliente") { c -> escalera(clienteVisible(c, c.s("p_client_id"))) }

    rpc("rpc_registrar_aviso_mora") { c ->
        val a = c.agente
        val cl = clienteVisible(c, c.s("p_client_id"))
        val antes = escalera(cl)
        if (antes["escalon"] == "al_dia") negocio("Este cliente está al día: no hace falta aviso de mora.")
        Db.nueva("mora_notices", "client_id" to cl["id"], "agent_id" to a["id"], "nota" to c.s("p_nota"), "lat" to c.d("p_lat"), "lng" to c.d("p_lng"))
        val e = escalera(cl)
        mapOf("success" to true, "mensaje" to "Aviso de mora registrado.", "lock_request_id" to null, "dias_mora" to e["dias_mora"], "vencido_usd" to e["vencido_usd"],
            "reinicia_el_reloj" to (antes["primer_aviso"] == null), "puede_pedir_candado_desde" to e["podra_pedir_desde"])
    }

    rpc("rpc_solicitar_candado") { c ->
        val a = c.agente
        val cl = clienteVisible(c, c.s("p_client_id"))
        val e = escalera(cl)
        if (e["escalon"] != "puede_pedir") negocio("Todavía no puedes pedir el candado: ${e["que_hacer"]}")
        val motivo = c.s("p_motivo") ?: negocio("Escribe por qué pides el candado.")
        val lr = Db.nueva("lock_requests", "client_id" to cl["id"], "agent_id" to a["id"], "motivo" to motivo, "estado" to "pendiente", "solicitado_at" to ahora(),
            "saldo_al_solicitar_usd" to e["vencido_usd"], "dias_mora" to e["dias_mora"], "aviso_at" to e["primer_aviso"])
        alertar(a["supervisor_id"], "Candado solicitado", "${a["nombre"]} pide el candado de ${cl["nombre"]}: $motivo", "warning", "candado_solicitado", cl["id"], a["id"])
        mapOf("success" to true, "mensaje" to "Candado solicitado. Tu supervisor lo revisa.", "lock_request_id" to lr["id"], "dias_mora" to e["dias_mora"],
            "vencido_usd" to e["vencido_usd"], "reinicia_el_reloj" to false, "puede_pedir_candado_desde" to null)
    }

    // ── devices: IMEI in the field and live location ───────────────────────────────────────────
    rpc("rpc_equipos_sin_verificar") { c ->
        Db.donde("devices", "verificado" to false).filter { d -> puedeVerAgente(c.usuario, cliente(d["client_id"])?.get("agent_id")) }.map { d ->
            val cl = cliente(d["client_id"])
            mapOf("device_id" to d["id"], "client_id" to d["client_id"], "cliente" to cl?.get("nombre"), "telefono" to cl?.get("telefono"), "equipo" to d["equipo"],
                "imei_registrado" to d["imei"], "imei_secondary" to d["imei_secondary"], "falta_ranura_2" to d.b("falta_ranura_2"), "imei_origen" to d["imei_origen"],
                "lo_invento_el_servidor" to d.b("lo_invento_el_servidor"), "digito_de_control_ok" to (d.s("imei")?.let(::luhn)), "enrolado" to d["enrolado"])
        }
    }

    rpc("rpc_verificar_imei_en_campo") { c ->
        val d = Db.porId("devices", c.s("p_device_id")) ?: negocio("Ese equipo no existe.")
        clienteVisible(c, d.s("client_id"))
        val imei = c.req("p_imei").filter { it.isDigit() }
        val imei2 = if (c.b("p_un_solo_imei")) null else c.s("p_imei2")?.filter { it.isDigit() }
        if (!luhn(imei) || (imei2 != null && !luhn(imei2))) negocio("El IMEI debe tener 15 dígitos válidos.")
        val foto = c.s("p_foto_path")
        if (foto != null && "kyc-documents/$foto" !in Db.archivos) negocio("No encuentro la foto del IMEI; vuelve a subirla.")
        val corregido = imei != d["imei"] || imei2 != d["imei_secondary"]
        d.putAll(mapOf("imei" to imei, "imei_secondary" to imei2, "falta_ranura_2" to (imei2 == null), "verificado" to true, "verificado_por" to c.usuario["id"],
            "verificado_at" to ahora(), "foto" to foto, "captura" to c.s("p_captura"), "nota_verificacion" to c.s("p_nota"), "lat" to c.d("p_lat"), "lng" to c.d("p_lng")))
        mapOf("success" to true, "mensaje" to if (corregido) "IMEI corregido y verificado." else "IMEI verificado.", "imei" to imei, "imei_secondary" to imei2,
            "corregido" to corregido, "foto" to foto, "captura" to c.s("p_captura"), "con_ubicacion" to (c.d("p_lat") != null && c.d("p_lng") != null))
    }

    rpc("rpc_pedir_ubicacion_en_vivo") { c ->
        val cl = clienteVisible(c, c.s("p_client_id"))
        val viva = Db.donde("location_requests", "client_id" to cl["id"]).find { instante(it.s("expires_at")!!).isAfter(OffsetDateTime.now()) }
        val r = viva ?: Db.nueva("location_requests", "client_id" to cl["id"], "pedido_por" to c.usuario["id"], "motivo" to c.s("p_motivo"),
            "expires_at" to iso(OffsetDateTime.now().plusMinutes(30)))
        mapOf("success" to true, "request_id" to r["id"], "ya_estaba_en_vivo" to (viva != null), "expires_at" to r["expires_at"],
            "mensaje" to if (viva != null) "La ubicación ya estaba en vivo." else "Pedimos la ubicación al equipo del cliente.")
    }

    rpc("rpc_ver_ubicacion_en_vivo") { c ->
        val r = Db.porId("location_requests", c.s("p_request_id")) ?: negocio("Ese pedido de ubicación no existe.")
        clienteVisible(c, r.s("client_id"))
        val pts = Db.donde("device_locations", "client_id" to r["client_id"]).sortedBy { it.s("hora") }
            .map { mapOf("lat" to it.d("lat"), "lng" to it.d("lng"), "precision_m" to it["precision_m"], "hora" to it["hora"], "simulada" to it.b("simulada")) }
        val nuevos = pts.filter { (it["hora"] as String) >= r.s("created_at")!! }
        val vencida = instante(r.s("expires_at")!!).isBefore(OffsetDateTime.now())
        mapOf("estado" to when { vencida -> "vencida"; nuevos.isNotEmpty() -> "en_vivo"; else -> "esperando" }, "expires_at" to r["expires_at"],
            "puntos" to nuevos, "ultima_conocida" to pts.lastOrNull())
    }
}
