/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * the supervisor's views and actions: team, clients missing, collector activity, routes,
 * lock approvals and approvals of expenses and grace periods.
 */
package stubs.supabase

import java.time.LocalDate

private fun rutaDeAsesor(c: Llamada, fechaTxt: String?): Map<String, Any?> {
    val ag = c.delEquipo(c.s("p_agent_id"))
    val fecha = fechaTxt?.take(10)?.let(LocalDate::parse) ?: hoy()
    val k = Db.config
    val asignadas = Db.donde("route_assignments", "agent_id" to ag["id"], "fecha" to fecha.toString())
    val activas = asignadas.filter { it["estado"] == "activa" }.map { it["client_id"] }
    return mapOf("agent_id" to ag["id"], "fecha" to fecha.toString(), "hoy" to hoy().toString(),
        "puede_asignar" to (!fecha.isBefore(hoy()) && !fecha.isAfter(hoy().plusDays(k.i("max_dias_adelante").toLong()))),
        "limites" to mapOf("max_clientes" to k.i("max_clientes_ruta"), "max_dias_adelante" to k.i("max_dias_adelante"), "motivo_min" to k.i("motivo_min")),
        "ruta" to rutaDe(ag, fecha),
        "asignaciones" to asignadas.sortedBy { it.i("orden") }.map { a -> mapOf("asignacion_id" to a["id"], "cliente_id" to a["client_id"],
            "cliente" to cliente(a["client_id"])?.get("nombre"), "orden" to a.i("orden"), "nota" to a["nota"], "estado" to if (a["estado"] == "activa") "vigente" else a["estado"], "asignada_por" to a["rol"],
            "asignado_nombre" to nombreDe(a["asignada_por"]), "creado_at" to a["created_at"], "anulado_at" to a["anulado_at"], "anulado_motivo" to a["anulado_motivo"],
            "anulado_nombre" to nombreDe(a["anulado_por"]), "en_su_cartera" to (cliente(a["client_id"])?.get("agent_id") == ag["id"])) },
        "cartera" to if (!c.b("p_con_cartera")) null else clientesDe(ag["id"]).map { cl ->
            val s = Situacion(cl)
            mapOf("client_id" to cl["id"], "nombre" to cl["nombre"], "direccion" to cl["direccion"], "loan_id" to s.prestamo?.get("id"), "cuota" to s.masVieja?.i("numero"),
                "vence" to s.masVieja?.get("vence"), "dias_vencido" to s.diasAtraso, "monto_usd" to s.masVieja?.let { falta(it) }, "asignado" to (cl["id"] in activas))
        })
}

fun registrarSupervisor() {
    rpc("rpc_mi_equipo") { c ->
        val yo = c.usuario
        val agentes = if (yo["role"] == "supervisor") equipoDe(yo["id"]) else listOf(c.agente)
        val cobradores = agentes.map { ag ->
            val hoyP = pagosDeHoy { it["caja_agent_id"] == ag["id"] }
            val e = Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "pendiente").firstOrNull()
            mapOf("agent_id" to ag["id"], "nombre" to ag["nombre"], "telefono" to ag["telefono"], "zona" to ag["zona"], "nivel" to ag["nivel"], "nivel_score" to ag["nivel_score"],
                "clientes" to clientesDe(ag["id"]).size, "cobrado_hoy_usd" to r2(hoyP.sumOf { it.d("usd") }), "cobros_hoy" to hoyP.size,
                "efectivo_en_mano_usd" to r2(ag.d("caja_usd")), "tope_caja_usd" to ag.d("tope_caja_usd"), "sobre_el_tope" to (ag.d("caja_usd") > ag.d("tope_caja_usd")),
                "ultima_senal" to ag["ultima_senal"], "entrega_pendiente" to e?.let { mapOf("delivery_id" to it["id"], "declarado_usd" to it.d("declarado_usd"),
                    "declarado_at" to it["declarado_at"], "fuera_de_hora" to it.b("fuera_de_hora")) },
                "expediente_completo" to ag.b("expediente_completo"), "es_de_mi_equipo" to (ag["supervisor_id"] == yo["id"]))
        }
        val ids = agentes.map { it["id"] }
        mapOf("rol" to yo["role"], "cobradores" to cobradores,
            "entregas_por_confirmar" to Db.donde("cash_deliveries", "estado" to "pendiente").count { it["agent_id"] in ids },
            "candados_por_aprobar" to Db.donde("lock_requests", "estado" to "pendiente").count { it["agent_id"] in ids },
            "efectivo_en_calle_usd" to r2(agentes.sumOf { it.d("caja_usd") }), "cobrado_hoy_usd" to r2(cobradores.sumOf { it["cobrado_hoy_usd"] as Double }),
            "mi_efectivo_en_mano_usd" to efectivoSupervisor(yo["id"]))
    }

    rpc("rpc_equipo_clientes_en_falta") { c ->
        val ids = equipoDe(c.supervisor()["id"]).map { it["id"] }
        val faltan = Db.t("clients").filter { it["agent_id"] in ids }.map(::Situacion).filter { it.diasAtraso > 0 }.sortedByDescending { it.diasAtraso }
        val lim = c.i("p_limite") ?: 200
        mapOf("total" to faltan.size, "truncado" to (faltan.size > lim), "clientes" to faltan.take(lim).map { s ->
            val cl = s.cliente
            val cm = Db.donde("commitments", "client_id" to cl["id"], "estado" to "pendiente").minByOrNull { it.s("vence_at")!! }
            mapOf("agent_id" to cl["agent_id"], "client_id" to cl["id"], "loan_id" to s.prestamo?.get("id"), "cliente" to cl["nombre"], "telefono" to cl["telefono"],
                "telefono_alterno" to cl["telefono_alterno"], "cuotas_vencidas" to s.vencidas.size, "dias_atraso" to s.diasAtraso, "monto_vencido_usd" to s.vencidoUsd,
                "recargo_pendiente_usd" to s.recargoUsd, "semaforo" to s.semaforo,
                "debe_bloquear" to (s.diasAtraso > 7 && Db.donde("lock_requests", "client_id" to cl["id"]).none { it["estado"] != "rechazado" }),
                "compromiso_at" to cm?.get("vence_at"), "compromiso_vencido" to (cm != null && estadoCompromiso(cm) == "vencido"),
                "ultima_visita" to Db.donde("visits", "client_id" to cl["id"]).maxOfOrNull { it.s("created_at")!! })
        })
    }

    rpc("rpc_actividad_cobrador") { c ->
        val ag = c.agenteObjetivo()
        val desde = c.s("p_desde")?.take(10) ?: hoy().minusDays(7).toString()
        val hasta = c.s("p_hasta")?.take(10) ?: hoy().toString()
        fun en(ts: Any?) = diaDe(ts)?.let { it in desde..hasta } == true
        val visitas = Db.donde("visits", "agent_id" to ag["id"]).filter { en(it["created_at"]) }
        val comps = Db.donde("commitments", "agent_id" to ag["id"]).filter { en(it["created_at"]) }
        val reportes = Db.donde("reported_payments", "agent_id" to ag["id"]).filter { en(it["reportado_at"]) }
        val entregas = Db.donde("cash_deliveries", "agent_id" to ag["id"]).filter { en(it["declarado_at"]) }
        val cortes = Db.donde("cortes", "agent_id" to ag["id"]).filter { en(it["enviado_at"]) }
        val cobros = historial(Db.t("payments").filter { it["caja_agent_id"] == ag["id"] }, desde, hasta)
        mapOf("desde" to desde, "hasta" to hasta, "truncado" to cobros["truncado"],
            "cobrador" to mapOf("agent_id" to ag["id"], "nombre" to ag["nombre"], "zona" to ag["zona"], "nivel" to ag["nivel"], "activo" to (ag["estado"] == "activo"), "ultima_senal" to ag["ultima_senal"]),
            "resumen" to mapOf("cobros" to cobros["cantidad"], "cobrado_usd" to cobros["total_usd"], "visitas" to visitas.size, "promesas" to visitas.count { it["resultado"] == "promesa" },
                "compromisos_creados" to comps.size, "compromisos_cumplidos" to comps.count { it["estado"] == "cumplido" }, "pagos_reportados" to reportes.size,
                "entregas" to entregas.size, "cierres" to cortes.size),
            "cobros_detalle" to cobros,
            "visitas" to visitas.map { mapOf("visita_id" to it["id"], "fecha" to it["created_at"], "cliente" to cliente(it["client_id"])?.get("nombre"), "resultado" to it["resultado"],
                "promesa_fecha" to it["promesa_fecha"], "nota" to it["nota"]) },
            "compromisos" to comps.map { mapOf("compromiso_id" to it["id"], "estado" to estadoCompromiso(it), "cliente" to cliente(it["client_id"])?.get("nombre"),
                "monto_usd" to it.d("monto_usd"), "vence_at" to it["vence_at"], "firmado" to it.b("firmado"), "anulado_motivo" to it["anulado_motivo"], "nota" to it["nota"]) },
            "pagos_reportados" to reportes.map { mapOf("reporte_id" to it["id"], "cliente" to cliente(it["client_id"])?.get("nombre"), "monto" to it.d("monto"), "moneda" to it["moneda"],
                "forma" to it["forma"], "estado" to it["estado"], "reportado_at" to it["reportado_at"], "resuelto_rol" to it["resuelto_rol"], "motivo_rechazo" to it["motivo_rechazo"],
                "monto_confirmado" to it["monto_confirmado"], "recibo" to it["recibo"]) },
            "entregas" to entregas.map { mapOf("delivery_id" to it["id"], "declarada_at" to it["declarado_at"], "estado" to it["estado"], "declarado_usd" to it.d("declarado_usd"),
                "recibido_usd" to it["recibido_usd"], "diferencia_usd" to it["diferencia_usd"], "fuera_de_hora" to it.b("fuera_de_hora"),
                "firmado_por" to nombreDe(it["confirmado_por"]), "nota_supervisor" to it["nota_supervisor"]) },
            "cierres" to cortes.map { co -> val ps = Db.donde("payments", "corte_id" to co["id"])
                mapOf("cierre_id" to co["id"], "cerrado_at" to (co["cerrado_at"] ?: co["enviado_at"]), "contado_usd" to co["efectivo_contado_usd"], "diferencia_usd" to co["diferencia_usd"],
                    "entregado_usd" to co["recibido_usd"], "cobros" to ps.size, "cobros_usd" to r2(ps.sumOf { it.d("usd") }), "firmado_por" to nombreDe(co["cerrado_por"])) },
            "saldo_caja_usd" to r2(ag.d("caja_usd")), "tope_caja_usd" to ag.d("tope_caja_usd"))
    }

    rpc("rpc_supervisor_ruta_de_asesor") { c -> rutaDeAsesor(c, c.s("p_fecha")) }
    rpc("rpc_supervisor_ruta_de") { c -> rutaDeAsesor(c, c.s("p_fecha")) }

    rpc("rpc_supervisor_asignar_ruta") { c ->
        val yo = c.supervisor()
        val ag = c.delEquipo(c.s("p_agent_id"))
        val fecha = LocalDate.parse(c.req("p_fecha").take(10))
        val k = Db.config
        if (fecha.isBefore(hoy()) || fecha.isAfter(hoy().plusDays(k.i("max_dias_adelante").toLong()))) negocio("Solo puedes asignar rutas de hoy a ${k.i("max_dias_adelante")} días.")
        val ids = (c.a["p_clientes"] as? List<*>)?.map { it.toString() }?.distinct().orEmpty()
        if (ids.isEmpty()) negocio("Elige al menos un cliente.")
        val equipo = equipoDe(yo["id"]).map { it["id"] }
        ids.forEach { id -> if (cliente(id)?.get("agent_id") !in equipo) negocio("El cliente $id no es de tu equipo.") }
        val yaHay = Db.donde("route_assignments", "agent_id" to ag["id"], "fecha" to fecha.toString(), "estado" to "activa")
        val nuevos = ids.filter { id -> yaHay.none { it["client_id"] == id } }
        if (yaHay.size + nuevos.size > k.i("max_clientes_ruta")) negocio("La ruta no puede pasar de ${k.i("max_clientes_ruta")} clientes.")
        nuevos.forEachIndexed { i, id -> Db.nueva("route_assignments", "agent_id" to ag["id"], "client_id" to id, "fecha" to fecha.toString(), "orden" to yaHay.size + i + 1,
            "nota" to c.s("p_nota"), "estado" to "activa", "asignada_por" to yo["id"], "rol" to "supervisor") }
        if (nuevos.isNotEmpty()) alertar(ag["user_id"], "Ruta asignada", "Tu supervisor te asignó ${nuevos.size} cliente(s) para el $fecha.", "info", "ruta_asignada", agentId = ag["id"])
        mapOf("ok" to true, "fecha" to fecha.toString(), "asignadas" to nuevos.size, "ya_estaban" to ids.size - nuevos.size, "total_del_dia" to yaHay.size + nuevos.size)
    }

    rpc("rpc_supervisor_anular_ruta") { c ->
        val a = Db.porId("route_assignments", c.s("p_asignacion_id")) ?: negocio("Esa asignación no existe.")
        c.delEquipo(a.s("agent_id"))
        if (a["estado"] != "activa") negocio("Esa asignación ya está ${a["estado"]}.")
        val motivo = c.s("p_motivo") ?: ""
        if (motivo.length < Db.config.i("motivo_min")) negocio("Escribe un motivo de al menos ${Db.config.i("motivo_min")} letras.")
        a.putAll(mapOf("estado" to "anulada", "anulado_at" to ahora(), "anulado_motivo" to motivo, "anulado_por" to c.usuario["id"]))
        mapOf("ok" to true, "asignacion_id" to a["id"], "estado" to "anulada")
    }

    rpc("rpc_candados_pendientes") { c ->
        val ids = equipoDe(c.supervisor()["id"]).map { it["id"] }
        Db.donde("lock_requests", "estado" to "pendiente").filter { it["agent_id"] in ids }.map { lr ->
            val cl = cliente(lr["client_id"])!!
            val s = Situacion(cl)
            mapOf("lock_request_id" to lr["id"], "client_id" to cl["id"], "cliente" to cl["nombre"], "cedula" to cl["cedula"], "telefono" to cl["telefono"],
                "cobrador" to agente(lr["agent_id"])?.get("nombre"), "dias_mora" to s.diasAtraso, "saldo_vencido_usd" to s.vencidoUsd,
                "saldo_al_solicitar_usd" to lr.d("saldo_al_solicitar_usd"), "ya_no_debe" to (s.vencidoUsd <= 0.004), "motivo" to lr["motivo"], "aviso_at" to lr["aviso_at"],
                "solicitado_at" to lr["solicitado_at"], "tiene_equipo" to Db.donde("devices", "client_id" to cl["id"]).isNotEmpty())
        }
    }

    rpc("rpc_resolver_candado") { c ->
        val lr = Db.porId("lock_requests", c.s("p_request_id")) ?: negocio("Esa solicitud de candado no existe.")
        val ag = c.delEquipo(lr.s("agent_id"))
        if (lr["estado"] != "pendiente") negocio("Esa solicitud ya está ${lr["estado"]}.")
        val aprobar = c.b("p_aprobar")
        if (!aprobar && c.s("p_motivo") == null) negocio("Escribe por qué rechazas el candado.")
        lr.putAll(mapOf("estado" to if (aprobar) "aprobado" else "rechazado", "resuelto_por" to c.usuario["id"], "resuelto_at" to ahora(), "motivo_resolucion" to c.s("p_motivo")))
        val cl = cliente(lr["client_id"])
        alertar(ag["user_id"], if (aprobar) "Candado aprobado" else "Candado rechazado", "El candado de ${cl?.get("nombre")} fue ${lr["estado"]}.", "info", "candado_resuelto", cl?.get("id"), ag["id"])
        mapOf("success" to true, "delivery_id" to null, "fuera_de_hora" to false, "mensaje" to if (aprobar) "Candado aprobado." else "Candado rechazado.")
    }

    // ── approvals: expenses and grace periods ──────────────────────────────────────────────────
    rpc("rpc_equipo_pendientes_de_aval") { c ->
        val yo = c.supervisor()
        val ids = equipoDe(yo["id"]).map { it["id"] }
        val gastos = Db.donde("expenses", "estado" to "pendiente").filter { it["franchise_id"] == yo["franchise_id"] }
        val gracias = Db.donde("grace_requests", "estado" to "pendiente").filter { it["agent_id"] in ids && it["aval_estado"] == null }
        val lim = c.i("p_limite") ?: 100
        val solo = c.b("p_solo_contar")
        mapOf("total_gastos" to gastos.size, "total_gracias" to gracias.size, "por_avalar" to gastos.size + gracias.size, "truncado" to (gastos.size > lim || gracias.size > lim),
            "nota_minima" to Db.config.i("nota_minima"),
            "gastos" to if (solo) null else gastos.take(lim).map { g -> mapOf("id" to g["id"], "franquicia" to franquicia(g["franchise_id"])?.get("nombre"),
                "solicitante" to g["solicitante"], "solicitante_rol" to g["solicitante_rol"], "categoria" to g["categoria"], "tipo" to g["tipo"], "descripcion" to g["descripcion"],
                "monto_usd" to g["monto_usd"], "moneda_origen" to g["moneda_origen"], "monto_origen" to g["monto_origen"], "comentarios" to g["comentarios"],
                "tiene_foto" to g.b("tiene_foto"), "dentro_de_regla" to g.b("dentro_de_regla"), "alerta_regla" to g["alerta_regla"], "desde" to g["desde"]) },
            "gracias" to if (solo) null else gracias.take(lim).map { g -> val cl = cliente(g["client_id"])!!; val s = Situacion(cl)
                mapOf("id" to g["id"], "client_id" to cl["id"], "cliente" to cl["nombre"], "telefono" to cl["telefono"], "solicitud" to g["solicitud"],
                    "tiene_soporte" to g.b("tiene_soporte"), "soporte" to g["soporte"], "desde" to g["desde"], "aval_estado" to g["aval_estado"], "aval_nota" to g["aval_nota"],
                    "aval_at" to g["aval_at"], "cuotas_vencidas" to s.vencidas.size, "dias_atraso" to s.diasAtraso, "monto_vencido_usd" to s.vencidoUsd) })
    }

    fun gasto(c: Llamada): Fila {
        val g = Db.porId("expenses", c.s("p_id")) ?: negocio("Ese gasto no existe.")
        if (g["franchise_id"] != c.supervisor()["franchise_id"]) sinPermiso("Ese gasto no es de tu franquicia.")
        if (g["estado"] != "pendiente") negocio("Ese gasto ya está ${g["estado"]}.")
        return g
    }
    fun notaMinima(nota: String?): String { val n = nota ?: ""; if (n.length < Db.config.i("nota_minima")) negocio("Escribe una nota de al menos ${Db.config.i("nota_minima")} letras."); return n }

    rpc("rpc_pre_gasto_avalar") { c ->
        val g = gasto(c)
        g.putAll(mapOf("estado" to "avalado", "aval_nota" to c.s("p_nota"), "avalado_por" to c.usuario["id"], "aval_at" to ahora()))
        mapOf("success" to true, "estado" to "avalado")
    }

    rpc("rpc_pre_gasto_resolver") { c ->
        val g = gasto(c)
        val aprobar = c.b("p_aprobar")
        val motivo = if (aprobar) c.s("p_motivo") else notaMinima(c.s("p_motivo"))
        g.putAll(mapOf("estado" to if (aprobar) "avalado" else "rechazado", "aval_nota" to motivo, "avalado_por" to c.usuario["id"], "aval_at" to ahora()))
        mapOf("success" to true, "estado" to g["estado"])
    }

    rpc("rpc_gracia_avalar") { c ->
        val g = Db.porId("grace_requests", c.s("p_request_id")) ?: negocio("Esa solicitud de gracia no existe.")
        c.delEquipo(g.s("agent_id"))
        if (g["aval_estado"] != null) negocio("Esa solicitud ya fue ${g["aval_estado"]}.")
        g.putAll(mapOf("aval_estado" to if (c.b("p_aval")) "avalada" else "no_avalada", "aval_nota" to notaMinima(c.s("p_nota")), "aval_at" to ahora(), "avalado_por" to c.usuario["id"]))
        mapOf("success" to true, "aval_estado" to g["aval_estado"])
    }
}
