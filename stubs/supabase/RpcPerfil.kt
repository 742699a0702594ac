/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * collector level and ladder, assigned assets, personal file, portfolio and money summary.
 */
package stubs.supabase

/** Score components of an agent over the last 30 days. */
private fun componentes(ag: Fila): List<Map<String, Any?>> {
    val desde = hoy().minusDays(30).toString()
    val cuotas = clientesDe(ag["id"]).flatMap { cl -> prestamosDe(cl["id"]).flatMap { cuotasDe(it["id"]) } }
        .filter { it.s("vence")!! in desde..hoy().toString() }
    val debido = cuotas.sumOf { it.d("monto_usd") }
    val cobranza = if (debido == 0.0) 100.0 else r2(100 * cuotas.sumOf { it.d("pagado_usd") } / debido)
    val vivos = clientesDe(ag["id"]).map(::Situacion).filter { it.prestamo != null }
    val alDia = if (vivos.isEmpty()) 100.0 else r2(100.0 * vivos.count { it.diasAtraso == 0 } / vivos.size)
    val cortes = Db.donde("cortes", "agent_id" to ag["id"]).filter { it.s("dia")!! >= desde }
    val cuadran = if (cortes.isEmpty()) 100.0 else r2(100.0 * cortes.count { it["resultado"] == "cuadra" } / cortes.size)
    return listOf(
        mapOf("clave" to "cobranza", "nombre" to "Cobranza", "valor" to cobranza, "peso" to 0.5, "texto" to "Lo cobrado de lo que vencía en 30 días."),
        mapOf("clave" to "al_dia", "nombre" to "Cartera al día", "valor" to alDia, "peso" to 0.3, "texto" to "Clientes con crédito vivo sin atraso."),
        mapOf("clave" to "cortes", "nombre" to "Cortes que cuadran", "valor" to cuadran, "peso" to 0.2, "texto" to "Cortes de caja sin diferencia."))
}

private fun puntaje(ag: Fila) = r2(componentes(ag).sumOf { (it["valor"] as Double) * (it["peso"] as Double) })
@Suppress("UNCHECKED_CAST") private fun niveles() = (Db.config["niveles"] as List<Map<String, Any?>>).sortedBy { (it["orden"] as Number).toInt() }
private fun num(m: Map<String, Any?>, k: String) = (m[k] as Number).toDouble()
private fun antiguedad(ag: Fila) = diasEntre(ag.s("desde") ?: hoy().toString())
private fun nivelPara(p: Double, dias: Int) = niveles().last { num(it, "puntaje_min") <= p && num(it, "antiguedad_dias") <= dias }

fun activoJson(a: Fila) = mapOf("assignment_id" to a["id"], "tipo" to a["tipo"], "identificador" to a["identificador"], "marca" to a["marca"], "modelo" to a["modelo"],
    "color" to a["color"], "entregado_at" to a["entregado_at"], "entregado_por" to a["entregado_por"], "estado_entrega" to a["estado_entrega"], "km_entrega" to a["km_entrega"],
    "recibido_conforme_at" to a["recibido_conforme_at"], "vigente" to a.b("vigente"), "motivo_cierre" to a["motivo_cierre"], "devuelto_at" to a["devuelto_at"],
    "de_zion" to a["de_zion"], "notas_entrega" to a["notas_entrega"], "recibido_por" to a["recibido_por"], "estado_devolucion" to a["estado_devolucion"],
    "km_devolucion" to a["km_devolucion"], "notas_devolucion" to a["notas_devolucion"])

fun carteraCliente(cl: Fila): Map<String, Any?> {
    val s = Situacion(cl)
    val prox = s.pendientes.firstOrNull { !vencida(it) }
    return mapOf("client_id" to cl["id"], "nombre" to cl["nombre"], "telefono" to cl["telefono"], "prestamos_vivos" to prestamosDe(cl["id"]).count { it["estado"] == "activo" },
        "prestamos_total" to prestamosDe(cl["id"]).size, "saldo_usd" to s.saldoUsd, "vencido_usd" to s.vencidoUsd, "recargo_usd" to s.recargoUsd,
        "cuotas_vencidas" to s.vencidas.size, "dias_atraso" to s.diasAtraso, "semaforo" to s.semaforo, "proxima_fecha" to prox?.get("vence"),
        "proxima_monto_usd" to prox?.let { falta(it) }, "protegido" to cl.b("protegido"),
        "compromisos_pendientes" to Db.donde("commitments", "client_id" to cl["id"], "estado" to "pendiente").size,
        "pagos_reportados_pendientes" to Db.donde("reported_payments", "client_id" to cl["id"], "estado" to "pendiente").size)
}

private fun cartera(ag: Fila): Map<String, Any?> {
    val cs = clientesDe(ag["id"]).map(::carteraCliente).sortedWith(compareBy({ -(it["dias_atraso"] as Int) }, { it["nombre"] as String }))
    return mapOf("agente" to mapOf("id" to ag["id"], "nombre" to ag["nombre"]), "truncado" to false, "clientes" to cs,
        "resumen" to mapOf("clientes" to cs.size, "con_credito_vivo" to cs.count { (it["prestamos_vivos"] as Int) > 0 }, "en_mora" to cs.count { (it["cuotas_vencidas"] as Int) > 0 },
            "rojos" to cs.count { it["semaforo"] == "rojo" }, "saldo_usd" to r2(cs.sumOf { it["saldo_usd"] as Double }), "vencido_usd" to r2(cs.sumOf { it["vencido_usd"] as Double })))
}

fun registrarPerfil() {
    rpc("rpc_mi_nivel") { c ->
        val ag = c.agente
        val comps = componentes(ag)
        val p = puntaje(ag)
        val dias = antiguedad(ag)
        val actual = niveles().find { it["clave"] == ag["nivel"] } ?: niveles().first()
        val calculado = nivelPara(p, dias)
        val sig = niveles().firstOrNull { (it["orden"] as Number).toInt() > (actual["orden"] as Number).toInt() }
        val franquicia = Db.donde("agents", "franchise_id" to ag["franchise_id"]).sortedByDescending { puntaje(it) }
        val flojo = comps.minByOrNull { it["valor"] as Double }!!
        mapOf("nivel" to actual["clave"], "nivel_calculado" to calculado["clave"], "sube_en_proximo_cierre" to (num(calculado, "orden") > num(actual, "orden")),
            "puntaje" to p, "puntaje_al_cierre" to ag["nivel_score"], "antiguedad_dias" to dias, "ventana_dias" to 30, "componentes" to comps,
            "siguiente" to sig?.let { mapOf("nivel" to it["clave"], "puntos_faltantes" to r2(num(it, "puntaje_min") - p).coerceAtLeast(0.0), "antiguedad_requerida_dias" to num(it, "antiguedad_dias").toInt()) },
            "consejo" to "Mejora tu ${(flojo["nombre"] as String).lowercase()}: hoy está en ${flojo["valor"]}%.",
            "beneficios" to mapOf("limites_activos" to true, "caja_actual_usd" to num(actual, "tope_caja_usd"), "desembolso_actual_usd" to num(actual, "tope_desembolso_usd"),
                "caja_siguiente_usd" to sig?.let { num(it, "tope_caja_usd") }, "desembolso_siguiente_usd" to sig?.let { num(it, "tope_desembolso_usd") }),
            "ranking" to mapOf("posicion" to franquicia.indexOfFirst { it["id"] == ag["id"] } + 1, "total" to franquicia.size))
    }

    rpc("rpc_escalera_de_niveles") { c ->
        val ag = c.agente
        val p = puntaje(ag)
        val dias = antiguedad(ag)
        val actual = niveles().find { it["clave"] == ag["nivel"] } ?: niveles().first()
        mapOf("nivel_actual" to actual["clave"], "puntaje_hoy" to p, "antiguedad_dias" to dias,
            "niveles" to niveles().map { n ->
                val o = num(n, "orden"); val ao = num(actual, "orden")
                mapOf("orden" to o.toInt(), "clave" to n["clave"], "nombre" to n["nombre"],
                    "estado" to when { o < ao -> "superado"; o == ao -> "actual"; o == ao + 1 -> "siguiente"; else -> "bloqueado" },
                    "requisitos" to listOf(mapOf("texto" to "Puntaje de ${num(n, "puntaje_min").toInt()} o más", "cumple" to (p >= num(n, "puntaje_min"))),
                        mapOf("texto" to "${num(n, "antiguedad_dias").toInt()} días de antigüedad", "cumple" to (dias >= num(n, "antiguedad_dias")))),
                    "desbloquea" to mapOf("tope_caja_usd" to num(n, "tope_caja_usd"), "tope_desembolso_usd" to num(n, "tope_desembolso_usd"), "topes_activos" to true,
                        "comision_extra_puntos" to num(n, "comision_extra_puntos"), "comision_pendiente" to false))
            },
            "como_se_mide" to componentes(ag).map { mapOf("clave" to it["clave"], "nombre" to it["nombre"], "peso" to it["peso"], "texto" to it["texto"]) },
            "reglas" to listOf("El nivel se recalcula en cada cierre de mes.", "Se mira la ventana de los últimos 30 días."),
            "pendiente_de_la_direccion" to emptyList<String>())
    }

    rpc("rpc_mis_activos") { c -> Db.donde("assets", "agent_id" to c.agente["id"]).map(::activoJson) }

    rpc("rpc_confirmar_recepcion_activo") { c ->
        val a = Db.porId("assets", c.s("p_assignment_id"))?.takeIf { it["agent_id"] == c.agente["id"] } ?: negocio("Ese activo no está asignado a ti.")
        if (a["recibido_conforme_at"] != null) negocio("Ya confirmaste que lo recibiste.")
        a["recibido_conforme_at"] = ahora(); a["recibido_por"] = c.usuario["full_name"]
        mapOf("success" to true, "mensaje" to "Listo: confirmaste que recibiste ${a["marca"]} ${a["modelo"]}.")
    }

    rpc("rpc_expediente_personal") { c ->
        val ag = c.agenteObjetivo()
        val u = usuario(ag["user_id"])
        val uid = u?.get("auth_user_id")
        mapOf("agent_id" to ag["id"], "nombre" to ag["nombre"], "telefono" to ag["telefono"], "zona" to ag["zona"], "email" to u?.get("email"), "estado" to ag["estado"],
            "expediente_completo" to ag.b("expediente_completo"), "desde" to ag["desde"],
            "documentos" to Db.archivos.keys.filter { it.startsWith("kyc/$uid/") || it.startsWith("agent-kyc/$uid/") }.sorted(),
            "activos" to Db.donde("assets", "agent_id" to ag["id"]).map(::activoJson))
    }

    rpc("rpc_mi_cartera") { c -> cartera(c.agente) }
    rpc("rpc_cartera_de_asesor") { c -> cartera(c.delEquipo(c.s("p_agent_id"))) }

    rpc("rpc_asesor_resumen_dinero") { c ->
        val ag = c.agenteObjetivo()
        val desde = c.s("p_desde")?.take(10) ?: hoy().minusDays(30).toString()
        val hasta = c.s("p_hasta")?.take(10) ?: hoy().toString()
        fun enRango(ts: Any?) = diaDe(ts)?.let { it in desde..hasta } == true
        val cobros = Db.t("payments").filter { it["caja_agent_id"] == ag["id"] && enRango(it["created_at"]) }
        val prestamos = Db.donde("loans", "agent_id" to ag["id"]).filter { enRango(it["created_at"]) }
        val entregas = Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "confirmada").filter { enRango(it["confirmado_at"]) }
        val devol = Db.donde("returns", "agent_id" to ag["id"], "estado" to "entregada").filter { enRango(it["recibida_at"]) }
        val recargas = Db.donde("cash_topups", "agent_id" to ag["id"]).filter { enRango(it["created_at"]) }
        val porFirmar = Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "pendiente")
        val vivos = clientesDe(ag["id"]).mapNotNull { cl -> prestamoVivo(cl["id"]) }
        fun cifra(l: List<Fila>, k: String) = mapOf("cantidad" to l.size, "total_usd" to r2(l.sumOf { it.d(k) }))
        mapOf("agent_id" to ag["id"], "nombre" to ag["nombre"], "desde" to desde, "hasta" to hasta, "zona_horaria" to Db.zona.id, "hoy" to hoy().toString(),
            "caja" to mapOf("lleva_encima_usd" to r2(ag.d("caja_usd")), "tope_caja_usd" to ag.d("tope_caja_usd"),
                "entrega_por_firmar_usd" to r2(porFirmar.sumOf { it.d("declarado_usd") }), "entregas_por_firmar" to porFirmar.size),
            "recargas" to cifra(recargas, "monto_usd"),
            "desembolsos" to mapOf("cantidad" to prestamos.size, "total_usd" to r2(prestamos.sumOf { it.d("principal_usd") }),
                "efectivo_usd" to r2(prestamos.filter { it["forma"] == "cash" }.sumOf { it.d("principal_usd") }),
                "otros_usd" to r2(prestamos.filter { it["forma"] != "cash" }.sumOf { it.d("principal_usd") })),
            "cobros" to mapOf("cantidad" to cobros.size, "total_usd" to r2(cobros.sumOf { it.d("usd") }),
                "efectivo_en_su_caja_usd" to r2(cobros.filter { it["metodo"] == "cash" && it["en_caja"] != false }.sumOf { it.d("usd") })),
            "entregas" to cifra(entregas, "recibido_usd"), "devoluciones" to cifra(devol, "monto_usd"),
            "cartera_viva" to mapOf("clientes" to vivos.map { it["client_id"] }.distinct().size, "creditos" to vivos.size,
                "capital_prestado_usd" to r2(vivos.sumOf { it.d("principal_usd") }), "saldo_por_cobrar_usd" to r2(vivos.sumOf { l -> pendientesDe(l["id"]).sumOf { falta(it) } })),
            "desembolsos_detalle" to prestamos.map { l -> mapOf("loan_id" to l["id"], "cliente_id" to l["client_id"], "cliente" to cliente(l["client_id"])?.get("nombre"),
                "monto_usd" to l.d("principal_usd"), "forma" to l["forma"], "dia" to diaDe(l["created_at"]), "hora_local" to horaDe(l["created_at"]), "estado_credito" to l["estado"]) },
            "truncado" to false)
    }
}
