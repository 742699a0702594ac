/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * the collector's cash box, cash cuts (X/Z) and their closing by the supervisor, and payment history.
 */
package stubs.supabase

import java.time.LocalTime

fun montos(pagos: List<Fila>) = mapOf("cantidad" to pagos.size, "total_usd" to r2(pagos.sumOf { it.d("usd") }),
    "efectivo_usd" to r2(pagos.filter { it["metodo"] == "cash" }.sumOf { it.d("usd") }),
    "pago_movil_usd" to r2(pagos.filter { it["metodo"] == "mobile" }.sumOf { it.d("usd") }),
    "transferencia_usd" to r2(pagos.filter { it["metodo"] == "transfer" }.sumOf { it.d("usd") }))

fun sinCorte(ag: Fila) = Db.t("payments").filter { it["caja_agent_id"] == ag["id"] && it["corte_id"] == null }
fun ultimoCorte(ag: Fila) = Db.donde("cortes", "agent_id" to ag["id"]).maxByOrNull { it.s("enviado_at")!! }
fun zPendiente(ag: Fila) = Db.donde("z_requests", "agent_id" to ag["id"], "estado" to "pendiente").firstOrNull()
private fun local(ts: Any?) = (ts as? String)?.let { instante(it).toLocalDateTime().toString().replace('T', ' ').take(16) }
private fun corto(dia: String) = "${dia.substring(8, 10)}/${dia.substring(5, 7)}"

fun zJson(z: Fila?) = z?.let { mapOf("pedido_id" to it["id"], "pedido_por" to nombreDe(it["pedido_por"]), "pedido_por_rol" to it["pedido_por_rol"],
    "motivo" to it["motivo"], "pedido_at" to it["created_at"], "estado" to it["estado"], "atendido_at" to it["atendido_at"]) }

fun ultimoCorteJson(co: Fila?) = co?.let { mapOf("id" to it["id"], "dia" to it["dia"], "tipo" to it["tipo"], "estado" to it["estado"], "cerrado_por_nombre" to nombreDe(it["cerrado_por"])) }

/** Whether the collector may start the day, given its pending cuts (EstadoCorte). */
fun estadoCorte(ag: Fila): Map<String, Any?> {
    val z = zPendiente(ag)
    val viejos = sinCorte(ag).mapNotNull { diaDe(it["created_at"]) }.filter { it < hoy().toString() }
    val abierto = Db.donde("cortes", "agent_id" to ag["id"], "estado" to "enviado").minByOrNull { it.s("dia")!! }
    val (motivo, quien) = when {
        z != null -> "Tu supervisor pidió un corte Z: envíalo para seguir." to "asesor"
        viejos.isNotEmpty() -> "Debes hacer tu corte del ${corto(viejos.min())}." to "asesor"
        abierto != null -> "Tu corte del ${corto(abierto.s("dia")!!)} espera que tu supervisor lo cierre." to "supervisor"
        else -> null to null
    }
    val freno = quien == "asesor"
    return mapOf("bloqueado" to (motivo != null), "quien_resuelve" to quien, "motivo" to motivo, "supervisor" to nombreDe(ag["supervisor_id"]),
        "dia_pendiente" to (viejos.minOrNull() ?: abierto?.get("dia")), "corte_pendiente_id" to abierto?.get("id"), "freno_activo" to freno,
        "puede_trabajar" to !freno, "puede_cobrar" to true)
}

/** Sends a cash cut covering every payment not yet cut. */
fun enviarCorte(ag: Fila, contado: Double?, nota: String?, quien: Fila): Fila {
    if (contado == null || contado < 0) negocio("Escribe el efectivo que contaste.")
    if (Db.donde("cortes", "agent_id" to ag["id"], "estado" to "enviado", "dia" to hoy().toString()).isNotEmpty())
        negocio("Ya enviaste tu corte de hoy; espera que tu supervisor lo cierre.")
    val z = zPendiente(ag)
    val sistema = r2(ag.d("caja_usd"))
    val dif = r2(contado - sistema)
    val co = Db.nueva("cortes", "agent_id" to ag["id"], "dia" to hoy().toString(), "tipo" to if (z != null) "Z" else "X", "estado" to "enviado",
        "enviado_at" to ahora(), "enviado_por" to quien["id"], "efectivo_sistema_usd" to sistema, "efectivo_contado_usd" to r2(contado), "diferencia_usd" to dif,
        "resultado" to when { dif > 0.004 -> "sobrante"; dif < -0.004 -> "faltante"; else -> "cuadra" }, "nota" to nota, "z_pedido_id" to z?.get("id"),
        "entrega_id" to Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "pendiente").firstOrNull()?.get("id"),
        "sobrante" to if (dif > 0.004) linkedMapOf<String, Any?>("declarado_usd" to dif, "recibido_usd" to null, "estado" to "abierto", "creado_at" to ahora()) else null)
    sinCorte(ag).forEach { it["corte_id"] = co["id"] }
    z?.let { it["estado"] = "atendido"; it["atendido_at"] = ahora() }
    alertar(ag["supervisor_id"], "Corte ${co["tipo"]} enviado", "${ag["nombre"]} envió su corte: contó ${r2(contado)} USD (sistema $sistema USD).", "info", "corte_enviado", agentId = ag["id"])
    return co
}

fun corteResultado(co: Fila, mensaje: String, extra: Map<String, Any?> = emptyMap()) = mapOf("success" to true, "corte_id" to co["id"], "dia" to co["dia"],
    "tipo" to co["tipo"], "estado" to co["estado"], "mensaje" to mensaje, "diferencia_usd" to co["diferencia_usd"], "efectivo_sistema_usd" to co["efectivo_sistema_usd"],
    "efectivo_contado_usd" to co["efectivo_contado_usd"], "resultado" to co["resultado"], "sobrante_usd" to (co["sobrante"] as Map<*, *>?)?.get("declarado_usd"),
    "entrega_id" to co["entrega_id"], "sobrante" to sobranteJson(co)) + extra

fun sobranteJson(co: Fila) = (co["sobrante"] as Map<*, *>?)?.let { s -> mapOf("declarado_usd" to s["declarado_usd"], "recibido_usd" to s["recibido_usd"],
    "recibido_at" to s["recibido_at"], "recibido_por" to s["recibido_por"], "estado" to s["estado"], "resolucion_tipo" to s["resolucion_tipo"],
    "resolucion" to s["resolucion"], "resuelto_por" to s["resuelto_por"], "resuelto_por_rol" to s["resuelto_por_rol"], "resuelto_at" to s["resuelto_at"]) }

/** Payment history between two local days (HistorialCobros). */
fun historial(pagos: List<Fila>, desde: String, hasta: String): Map<String, Any?> {
    val rango = pagos.filter { diaDe(it["created_at"])!! in desde..hasta }.sortedByDescending { it.s("created_at") }
    fun caja(p: Fila): Map<String, Any?> {
        val co = Db.porId("cortes", p["corte_id"])
        val estado = when { p["en_caja"] == false -> "fuera_de_su_caja"; co == null -> "en_caja"; co["estado"] == "enviado" -> "en_entrega"; else -> "cerrado" }
        return mapOf("estado" to estado, "cierre_id" to co?.get("id"), "cierre_at" to (co?.get("cerrado_at") ?: co?.get("enviado_at")))
    }
    val lista = rango.take(500)
    return mapOf("desde" to desde, "hasta" to hasta, "cantidad" to rango.size, "total_usd" to r2(rango.sumOf { it.d("usd") }), "truncado" to (rango.size > 500),
        "por_dia" to rango.groupBy { diaDe(it["created_at"]) }.map { (dia, ps) ->
            val efectivo = r2(ps.filter { it["metodo"] == "cash" && it["en_caja"] != false }.sumOf { it.d("usd") })
            mapOf("dia" to dia, "cantidad" to ps.size, "total_usd" to r2(ps.sumOf { it.d("usd") }), "efectivo_en_caja_usd" to efectivo,
                "otros_usd" to r2(ps.sumOf { it.d("usd") } - efectivo))
        },
        "cobros" to lista.map { p ->
            @Suppress("UNCHECKED_CAST") val det = p["detalle"] as List<Map<String, Any?>>
            mapOf("payment_id" to p["id"], "recibo" to p["numero"], "dia" to diaDe(p["created_at"]), "hora_local" to horaDe(p["created_at"]),
                "cliente" to cliente(p["client_id"])?.get("nombre"), "monto_usd" to p.d("usd"), "monto_original" to p.d("monto_local"), "moneda" to p["moneda"],
                "forma" to p["metodo"], "recibido_por" to nombreDe(p["recibido_por"]),
                "cuotas" to det.map { mapOf("numero" to it["numero"], "vence" to it["vence"], "aplicado_usd" to it["aplicado_usd"],
                    "adelantada" to ((it["vence"] as String) > diaDe(p["created_at"])!!)) },
                "caja" to caja(p))
        })
}

fun registrarCaja() {
    rpc("rpc_asesor_puede_trabajar") { c -> estadoCorte(c.agente) }

    rpc("rpc_corte_mi_estado") { c ->
        val ag = c.agente
        val ult = ultimoCorte(ag)
        val desde = ult?.s("enviado_at")
        val recibidos = sinCorte(ag)
        val deCartera = Db.t("payments").filter { it["agent_id"] == ag["id"] && (desde == null || it.s("created_at")!! > desde) }
        val semana = Db.t("payments").filter { it["caja_agent_id"] == ag["id"] && diaDe(it["created_at"])!! > hoy().minusDays(7).toString() }
        val est = estadoCorte(ag)
        val entrega = Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "pendiente").firstOrNull()
        mapOf("estado" to est, "freno_activo" to est["freno_activo"], "tipo_de_hoy" to if (zPendiente(ag) != null) "Z" else "X",
            "efectivo_en_caja_usd" to r2(ag.d("caja_usd")),
            "desde_el_ultimo_corte" to mapOf("cobros_de_su_cartera" to montos(deCartera), "recibido_por_el" to montos(recibidos), "desde_local" to local(desde),
                "hasta_local" to local(ahora()), "semana" to mapOf("cobros_de_su_cartera" to montos(semana.filter { it["agent_id"] == ag["id"] }),
                    "recibido_por_el" to montos(semana), "desde_local" to hoy().minusDays(6).toString(), "hasta_local" to hoy().toString())),
            "hay_movimiento" to recibidos.isNotEmpty(), "ultimo_corte" to ultimoCorteJson(ult),
            "entrega_pendiente" to entrega?.let { mapOf("id" to it["id"], "declared_usd" to it.d("declarado_usd")) },
            "z_pedido" to zJson(zPendiente(ag)), "a_ciegas" to Db.config.b("corte_a_ciegas"))
    }

    rpc("rpc_corte_enviar") { c ->
        val co = enviarCorte(c.agente, c.d("p_efectivo_contado"), c.s("p_nota"), c.usuario)
        corteResultado(co, "Corte enviado. Tu supervisor lo revisa.")
    }

    rpc("rpc_close_cash_reconciliation") { c ->
        val ag = c.agenteObjetivo()
        val co = enviarCorte(ag, c.d("p_counted_usd"), null, c.usuario)
        corteResultado(co, "Caja cerrada.")
    }

    rpc("rpc_cortes_equipo") { c ->
        equipoDe(c.supervisor()["id"]).map { ag ->
            val z = zPendiente(ag)
            mapOf("agent_id" to ag["id"], "nombre" to ag["nombre"], "efectivo_en_caja_usd" to r2(ag.d("caja_usd")), "estado" to estadoCorte(ag),
                "por_cerrar" to Db.donde("cortes", "agent_id" to ag["id"], "estado" to "enviado").map { co ->
                    val ps = Db.donde("payments", "corte_id" to co["id"])
                    mapOf("corte_id" to co["id"], "dia" to co["dia"], "tipo" to co["tipo"], "enviado_at" to co["enviado_at"],
                        "efectivo_sistema_usd" to co["efectivo_sistema_usd"], "efectivo_contado_usd" to co["efectivo_contado_usd"], "entrega_id" to co["entrega_id"],
                        "resumen" to mapOf("cobros_de_su_cartera" to montos(ps.filter { it["agent_id"] == ag["id"] }), "recibido_por_el" to montos(ps),
                            "desde_local" to ps.minOfOrNull { it.s("created_at")!! }?.let(::local), "hasta_local" to local(co["enviado_at"])),
                        "diferencia_usd" to co["diferencia_usd"], "resultado" to co["resultado"], "sobrante" to sobranteJson(co),
                        "z_pedido" to zJson(Db.porId("z_requests", co["z_pedido_id"])))
                },
                "ultimo_corte" to ultimoCorteJson(ultimoCorte(ag)), "z_pedido_pendiente" to zJson(z),
                "sobrantes_abiertos" to Db.donde("cortes", "agent_id" to ag["id"]).filter { (it["sobrante"] as Map<*, *>?)?.get("estado") == "abierto" }.map { co ->
                    val s = co["sobrante"] as Map<*, *>
                    mapOf("corte_id" to co["id"], "dia" to co["dia"], "tipo" to co["tipo"], "declarado_usd" to s["declarado_usd"], "recibido_usd" to s["recibido_usd"], "creado_at" to s["creado_at"])
                })
        }
    }

    rpc("rpc_corte_cerrar") { c ->
        val co = Db.porId("cortes", c.s("p_corte_id")) ?: negocio("Ese corte no existe.")
        val ag = c.delEquipo(co.s("agent_id"))
        if (co["estado"] != "enviado") negocio("Ese corte ya está ${co["estado"]}.")
        val recibido = r2(c.d("p_recibido_usd") ?: 0.0)
        if (recibido < 0 || recibido > maxOf(ag.d("caja_usd"), co.d("efectivo_contado_usd")) + 0.004) negocio("Recibes más efectivo del que tiene el asesor.")
        co.putAll(mapOf("estado" to "cerrado", "cerrado_por" to c.usuario["id"], "cerrado_at" to ahora(), "recibido_usd" to recibido, "nota_cierre" to c.s("p_nota")))
        ag["caja_usd"] = r2(ag.d("caja_usd") - recibido).coerceAtLeast(0.0)
        Db.porId("cash_deliveries", co["entrega_id"])?.set("estado", "en_corte")   // signed with the cut
        @Suppress("UNCHECKED_CAST") val s = co["sobrante"] as MutableMap<String, Any?>?
        s?.putAll(mapOf("recibido_usd" to r2(recibido - co.d("efectivo_sistema_usd")).coerceAtLeast(0.0), "recibido_at" to ahora(), "recibido_por" to c.usuario["full_name"]))
        corteResultado(co, "Corte cerrado.", mapOf("firmado_usd" to recibido, "sobrante_recibido_usd" to s?.get("recibido_usd")))
    }

    rpc("rpc_corte_pedir_z") { c ->
        val ag = c.delEquipo(c.s("p_agent_id"))
        if (zPendiente(ag) != null) negocio("Ya hay un corte Z pedido para ${ag["nombre"]}.")
        val z = Db.nueva("z_requests", "agent_id" to ag["id"], "pedido_por" to c.usuario["id"], "pedido_por_rol" to c.usuario["role"], "motivo" to c.s("p_motivo"), "estado" to "pendiente")
        alertar(ag["user_id"], "Corte Z pedido", "${c.usuario["full_name"]} te pidió un corte Z${c.s("p_motivo")?.let { ": $it" } ?: "."}", "warning", "corte_z", agentId = ag["id"])
        mapOf("success" to true, "pedido_id" to z["id"], "z_pedido" to zJson(z), "mensaje" to "Corte Z pedido.", "estado" to "pendiente")
    }

    rpc("rpc_corte_resolver_sobrante") { c ->
        val co = Db.porId("cortes", c.s("p_corte_id")) ?: negocio("Ese corte no existe.")
        c.delEquipo(co.s("agent_id"))
        @Suppress("UNCHECKED_CAST") val s = co["sobrante"] as MutableMap<String, Any?>? ?: negocio("Ese corte no tiene sobrante.")
        if (s["estado"] != "abierto") negocio("Ese sobrante ya está resuelto.")
        s.putAll(mapOf("estado" to "resuelto", "resolucion_tipo" to c.req("p_tipo"), "resolucion" to c.s("p_nota"), "resuelto_por" to c.usuario["full_name"],
            "resuelto_por_rol" to c.usuario["role"], "resuelto_at" to ahora()))
        corteResultado(co, "Sobrante resuelto.")
    }

    rpc("rpc_corte_forzar") { c ->
        val ag = c.delEquipo(c.s("p_agent_id"))
        val motivo = c.s("p_motivo") ?: negocio("Escribe por qué fuerzas el corte.")
        if (sinCorte(ag).isEmpty() && zPendiente(ag) == null) negocio("${ag["nombre"]} no tiene cortes pendientes.")
        val co = enviarCorte(ag, ag.d("caja_usd"), motivo, c.usuario)
        co.putAll(mapOf("estado" to "cerrado", "forzado" to true, "cerrado_por" to c.usuario["id"], "cerrado_at" to ahora(), "recibido_usd" to 0.0))
        corteResultado(co, "Corte forzado.", mapOf("cortes_forzados" to 1))
    }

    rpc("rpc_mi_cierre_de_caja") { c ->
        val ag = c.agente
        val corte = Db.config.i("hora_de_corte")
        val fuera = LocalTime.now(Db.zona).hour >= corte
        mapOf("efectivo_en_caja_usd" to r2(ag.d("caja_usd")), "desde_local" to local(ultimoCorte(ag)?.get("enviado_at")), "cobros" to montos(sinCorte(ag)),
            "fuera_de_hora" to fuera, "hora_de_corte" to corte, "mensaje" to if (fuera) "Ya pasó la hora de corte: envía tu corte hoy." else null)
    }

    rpc("rpc_mi_caja") { c ->
        val ag = c.agente
        val mios = pagosDe(c.usuario)
        val hoyP = mios.filter { diaDe(it["created_at"]) == hoy().toString() }
        val mes = mios.filter { diaDe(it["created_at"])!!.take(7) == hoy().toString().take(7) }
        mapOf("saldo_usd" to r2(ag.d("caja_usd")), "tope_usd" to ag.d("tope_caja_usd"), "cobrado_hoy_usd" to r2(hoyP.sumOf { it.d("usd") }),
            "cobros_hoy" to hoyP.size, "cobrado_mes_usd" to r2(mes.sumOf { it.d("usd") }), "cobros_mes" to mes.size, "fecha" to hoy().toString())
    }

    rpc("rpc_mis_cobros_historial") { c ->
        historial(pagosDe(c.usuario), c.s("p_desde")?.take(10) ?: hoy().minusDays(30).toString(),
            c.s("p_hasta")?.take(10) ?: hoy().toString())
    }
}
