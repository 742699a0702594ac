/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * agenda, payment commitments, reminders and money returns to clients.
 */
package stubs.supabase

import java.time.OffsetDateTime

private fun venceLocal(ts: Any?) = "${diaDe(ts)} ${horaDe(ts)}"

fun estadoCompromiso(cm: Fila): String =
    if (cm["estado"] == "pendiente" && instante(cm.s("vence_at")!!).isBefore(OffsetDateTime.now())) "vencido" else cm.s("estado")!!

/** Validates and stores a payment commitment of a client. */
fun nuevoCompromiso(c: Llamada, clientId: String, agentId: Any?, monto: Double?, venceAt: String, firmante: String?, firma: Any?, nota: String?, paymentId: String?): Fila {
    if (monto == null || monto <= 0) negocio("El monto del compromiso debe ser mayor que cero.")
    val vence = runCatching { instante(venceAt) }.getOrNull() ?: negocio("La fecha del compromiso no es válida.")
    if (vence.isBefore(OffsetDateTime.now())) negocio("La fecha del compromiso ya pasó.")
    val max = Db.config.i("compromiso_max_dias")
    if (vence.toLocalDate().isAfter(hoy().plusDays(max.toLong()))) negocio("El compromiso no puede pasar de $max días.")
    val saldo = Situacion(cliente(clientId)!!).saldoUsd
    if (monto > saldo + 0.01) negocio("El compromiso ($monto USD) supera lo que debe el cliente ($saldo USD).")
    return Db.nueva("commitments", "client_id" to clientId, "agent_id" to agentId, "monto_usd" to r2(monto), "vence_at" to iso(vence),
        "firmante" to firmante, "firma" to firma, "firmado" to (firma != null), "nota" to nota, "estado" to "pendiente", "pagado_usd" to 0.0,
        "payment_id" to paymentId, "lat" to c.d("p_lat"), "lng" to c.d("p_lng"), "creado_por" to c.usuario["id"])
}

private fun devolucionJson(r: Fila): Map<String, Any?> {
    val cl = cliente(r["client_id"])
    return mapOf("id" to r["id"], "loan_id" to r["loan_id"], "client_id" to r["client_id"], "cliente" to cl?.get("nombre"), "telefono" to cl?.get("telefono"),
        "direccion" to cl?.get("direccion"), "estado" to r["estado"], "solicitada_at" to r["solicitada_at"], "solicitada_por" to r["solicitada_por"],
        "entrega_limite_at" to r["entrega_limite_at"], "moneda" to r["moneda"], "monto_local" to r.d("monto_local"), "monto_usd" to r.d("monto_usd"),
        "recibida_at" to r["recibida_at"], "comprobante" to r["comprobante"], "reclamo_texto" to r["reclamo_texto"], "cerrada_motivo" to r["cerrada_motivo"])
}

fun registrarAgenda() {
    rpc("rpc_agenda") { c ->
        val yo = c.usuario
        val fecha = c.s("p_fecha")?.take(10) ?: hoy().toString()
        val agentes = when {
            c.s("p_agent_id") != null -> listOf(c.agenteObjetivo())
            yo["role"] == "supervisor" -> equipoDe(yo["id"])
            else -> listOf(c.agente)
        }
        val ids = agentes.map { it["id"] }
        val compromisos = Db.t("commitments").filter { it["agent_id"] in ids && diaDe(it["vence_at"]) == fecha }.map { cm ->
            val cl = cliente(cm["client_id"])
            mapOf("tipo" to "compromiso", "id" to cm["id"], "hora" to horaDe(cm["vence_at"]), "fecha" to fecha, "estado" to estadoCompromiso(cm),
                "client_id" to cm["client_id"], "cliente" to cl?.get("nombre"), "telefono" to cl?.get("telefono"), "direccion" to cl?.get("direccion"),
                "monto_usd" to cm.d("monto_usd"), "pagado_usd" to cm.d("pagado_usd"), "restante_usd" to r2(cm.d("monto_usd") - cm.d("pagado_usd")).coerceAtLeast(0.0),
                "firmante" to cm["firmante"], "firmado" to cm.b("firmado"), "nota" to cm["nota"], "texto" to null, "cobrador" to agente(cm["agent_id"])?.get("nombre"),
                "creado" to cm["created_at"], "anulado_motivo" to cm["anulado_motivo"])
        }
        val usuarios = agentes.map { it["user_id"] } + yo["id"]
        val notas = Db.t("agenda_notes").filter { it["user_id"] in usuarios && diaDe(it["fecha_hora"]) == fecha }.map { n ->
            val cl = cliente(n["client_id"])
            mapOf("tipo" to "nota", "id" to n["id"], "hora" to horaDe(n["fecha_hora"]), "fecha" to fecha, "estado" to if (n.b("hecha")) "hecha" else "pendiente",
                "client_id" to n["client_id"], "cliente" to cl?.get("nombre"), "telefono" to cl?.get("telefono"), "direccion" to cl?.get("direccion"),
                "monto_usd" to null, "pagado_usd" to null, "restante_usd" to null, "firmante" to null, "firmado" to false, "nota" to null, "texto" to n["texto"],
                "cobrador" to nombreDe(n["user_id"]), "creado" to n["created_at"], "anulado_motivo" to null)
        }
        val items = (compromisos + notas).sortedBy { it["hora"] as String? }
        val paradas = Db.donde("paradas", "fecha" to fecha).filter { p -> agentes.any { it["zona"] == p["zona"] || it["franchise_id"] == p["franchise_id"] } }
            .map { mapOf("estado" to it["estado"], "motivo" to it["motivo"], "zona" to it["zona"], "franquicia" to franquicia(it["franchise_id"])?.get("nombre")) }
        mapOf("fecha" to fecha, "es_hoy" to (fecha == hoy().toString()), "paradas" to paradas, "items" to items,
            "resumen" to mapOf("compromisos" to compromisos.size, "vencidos" to compromisos.count { it["estado"] == "vencido" },
                "cumplidos" to compromisos.count { it["estado"] == "cumplido" }, "prometido_usd" to r2(compromisos.filter { it["estado"] != "anulado" }.sumOf { it["monto_usd"] as Double }),
                "cobrado_de_compromisos_usd" to r2(compromisos.sumOf { it["pagado_usd"] as Double }), "recordatorios" to notas.size))
    }

    rpc("rpc_registrar_compromiso") { c ->
        val cl = clienteVisible(c, c.s("p_client_id"))
        val firmante = c.s("p_firmante") ?: negocio("Falta el nombre de quien firma.")
        if (c.a["p_firma"] !is Map<*, *>) negocio("Falta la firma del cliente.")
        val cm = nuevoCompromiso(c, cl["id"] as String, cl["agent_id"], c.d("p_monto_usd"), c.req("p_vence_at"), firmante, c.a["p_firma"], c.s("p_nota"), c.s("p_payment_id"))
        mapOf("success" to true, "compromiso_id" to cm["id"], "mensaje" to "Compromiso registrado.", "vence_local" to venceLocal(cm["vence_at"]))
    }

    rpc("rpc_anular_compromiso") { c ->
        val cm = Db.porId("commitments", c.s("p_compromiso_id")) ?: negocio("Ese compromiso no existe.")
        if (!puedeVerAgente(c.usuario, cm["agent_id"])) sinPermiso("Ese compromiso no es de tu cartera.")
        if (cm["estado"] != "pendiente") negocio("Ese compromiso ya está ${estadoCompromiso(cm)}.")
        cm["anulado_motivo"] = c.s("p_motivo") ?: negocio("Escribe el motivo de la anulación."); cm["estado"] = "anulado"; cm["anulado_por"] = c.usuario["id"]; cm["anulado_at"] = ahora()
        mapOf("success" to true, "compromiso_id" to cm["id"], "mensaje" to "Compromiso anulado.", "vence_local" to venceLocal(cm["vence_at"]))
    }

    rpc("rpc_agenda_nota") { c ->
        val cuando = runCatching { instante(c.req("p_fecha_hora")) }.getOrNull() ?: negocio("La fecha del recordatorio no es válida.")
        c.s("p_client_id")?.let { clienteVisible(c, it) }
        val n = Db.nueva("agenda_notes", "user_id" to c.usuario["id"], "client_id" to c.s("p_client_id"), "fecha_hora" to iso(cuando),
            "texto" to (c.s("p_texto") ?: negocio("Escribe el recordatorio.")), "hecha" to false)
        mapOf("success" to true, "compromiso_id" to n["id"], "mensaje" to "Recordatorio guardado.", "vence_local" to venceLocal(n["fecha_hora"]))
    }

    rpc("rpc_agenda_nota_hecha") { c ->
        val n = Db.porId("agenda_notes", c.s("p_nota_id")) ?: negocio("Ese recordatorio no existe.")
        if (n["user_id"] != c.usuario["id"]) sinPermiso("Ese recordatorio no es tuyo.")
        n["hecha"] = c.b("p_hecha")
        mapOf("success" to true, "compromiso_id" to n["id"], "mensaje" to if (n.b("hecha")) "Marcado como hecho." else "Marcado como pendiente.", "vence_local" to venceLocal(n["fecha_hora"]))
    }

    rpc("rpc_mis_devoluciones") { c ->
        val mias = Db.donde("returns", "agent_id" to c.agente["id"]).sortedByDescending { it.s("solicitada_at") }
        mapOf("pendientes" to mias.filter { it["estado"] == "pendiente" }.map(::devolucionJson),
            "recientes" to mias.filter { it["estado"] != "pendiente" }.take(20).map(::devolucionJson))
    }

    rpc("rpc_confirmar_devolucion") { c ->
        val a = c.agente
        val r = Db.porId("returns", c.s("p_return_id"))?.takeIf { it["agent_id"] == a["id"] } ?: negocio("Esa devolución no existe.")
        if (r["estado"] != "pendiente") negocio("Esa devolución ya está ${r["estado"]}.")
        if (c.a["p_firma"] !is Map<*, *>) negocio("Falta la firma del cliente.")
        val tarde = instante(r.s("entrega_limite_at")!!).isBefore(OffsetDateTime.now())
        r.putAll(mapOf("estado" to "entregada", "recibida_at" to ahora(), "firmante" to (c.s("p_firmante") ?: negocio("Falta el nombre de quien recibe.")),
            "firma" to c.a["p_firma"], "comprobante" to "DEV-%06d".format(Db.siguiente("devolucion")), "fuera_de_plazo" to tarde,
            "lat" to c.d("p_lat"), "lng" to c.d("p_lng")))
        // The client hands the money back to the collector: it goes into the collector's cash.
        a["caja_usd"] = r2(a.d("caja_usd") + r.d("monto_usd"))
        mapOf("success" to true, "vencida" to tarde, "comprobante" to r["comprobante"],
            "mensaje" to if (tarde) "Devolución entregada fuera de plazo." else "Devolución entregada.")
    }
}
