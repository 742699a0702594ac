/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * cash deliveries to the supervisor, discrepancies, the supervisor's own cash closing
 * and offline-collected cash still to justify.
 */
package stubs.supabase

import java.time.LocalTime
import java.time.OffsetDateTime

private fun fueraDeHora() = LocalTime.now(Db.zona).hour >= Db.config.i("hora_de_corte")

/** Cash the supervisor signed for (deliveries and closed cuts), by local day. */
private fun firmadoPor(uid: Any?): List<Pair<String, Double>> =
    Db.donde("cash_deliveries", "confirmado_por" to uid, "estado" to "confirmada").map { diaDe(it["confirmado_at"])!! to it.d("recibido_usd") } +
        Db.donde("cortes", "cerrado_por" to uid).filter { it.d("recibido_usd") > 0 }.map { diaDe(it["cerrado_at"])!! to it.d("recibido_usd") }

private fun diasCerrados(uid: Any?) = Db.donde("supervisor_closings", "supervisor_id" to uid).map { it.s("dia_local") }.toSet()

/** Cash the supervisor holds: what it signed for on days it has not closed yet. */
fun efectivoSupervisor(uid: Any?): Double { val cerrados = diasCerrados(uid); return r2(firmadoPor(uid).filter { it.first !in cerrados }.sumOf { it.second }) }

/** Past days with signed cash and no closing. */
fun diasPendientes(uid: Any?): List<String> { val cerrados = diasCerrados(uid); return firmadoPor(uid).map { it.first }.filter { it < hoy().toString() && it !in cerrados }.distinct().sorted() }

private fun entregaResultado(e: Fila, ag: Fila, mensaje: String) = mapOf("success" to true, "delivery_id" to e["id"], "declarado_usd" to e.d("declarado_usd"),
    "recibido_usd" to e["recibido_usd"], "diferencia_usd" to e["diferencia_usd"], "caja_despues_usd" to r2(ag.d("caja_usd")), "fuera_de_hora" to e.b("fuera_de_hora"), "mensaje" to mensaje)

private fun discrepanciaJson(d: Fila): Map<String, Any?> {
    val ag = agente(d["agent_id"])
    return mapOf("id" to d["id"], "agent_id" to d["agent_id"], "cobrador" to ag?.get("nombre"), "telefono" to ag?.get("telefono"),
        "franquicia" to franquicia(ag?.get("franchise_id"))?.get("nombre"), "diferencia_usd" to d.d("diferencia_usd"), "nota" to d["nota"], "estado" to d["estado"],
        "seguimiento" to d["seguimiento"], "declarado_usd" to d.d("declarado_usd"), "recibido_usd" to d.d("recibido_usd"))
}

private fun filaSinConexion(f: Fila): Map<String, Any?> {
    val q = Db.porId("installments", f["installment_id"])
    return mapOf("id" to f["id"], "estado" to f["estado"], "requiere_revision" to f.b("requiere_revision"), "motivo" to (f["motivo_rechazo"] ?: f["motivo_revision"]),
        "motivo_revision" to f["motivo_revision"], "motivo_rechazo" to f["motivo_rechazo"], "agent_id" to f["agent_id"], "asesor" to agente(f["agent_id"])?.get("nombre"),
        "cliente" to cliente(Db.porId("loans", q?.get("loan_id"))?.get("client_id"))?.get("nombre"), "cuota" to q?.i("numero"), "monto" to f["monto"],
        "moneda" to f["moneda"], "monto_usd_estimado" to f["monto_usd_estimado"], "forma" to f["forma"], "referencia" to f["referencia"], "cobrado_at" to f["cobrado_at"],
        "recibido_at" to f["recibido_at"], "rechazado_at" to f["rechazado_at"],
        "por_justificar" to mapOf("id" to f["id"], "estado" to "abierta", "abierto_at" to f["recibido_at"], "cerrado_at" to null), "sin_terminar" to (f["estado"] == "anotado"))
}

fun registrarEntregas() {
    rpc("rpc_declarar_entrega_caja") { c ->
        val ag = c.agente
        val declarado = c.d("p_declared_usd")?.takeIf { it > 0 } ?: negocio("Escribe cuánto efectivo entregas.")
        if (Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "pendiente").isNotEmpty()) negocio("Ya tienes una entrega esperando la firma de tu supervisor.")
        if (declarado > ag.d("caja_usd") + 0.01) negocio("Declaras más de lo que tienes en caja (${r2(ag.d("caja_usd"))} USD).")
        val e = Db.nueva("cash_deliveries", "agent_id" to ag["id"], "declarado_usd" to r2(declarado), "saldo_sistema_usd" to r2(ag.d("caja_usd")), "notas" to c.s("p_notes"),
            "declarado_at" to ahora(), "estado" to "pendiente", "dia" to hoy().toString(), "fuera_de_hora" to fueraDeHora())
        alertar(ag["supervisor_id"], "Entrega de caja", "${ag["nombre"]} declaró una entrega de ${r2(declarado)} USD.", "info", "entrega_declarada", agentId = ag["id"])
        entregaResultado(e, ag, "Entrega declarada. Espera la firma de tu supervisor.")
    }

    rpc("rpc_entregas_pendientes") { c ->
        val yo = c.supervisor()
        Db.donde("cash_deliveries", "estado" to "pendiente").filter { agente(it["agent_id"])?.get("franchise_id") == yo["franchise_id"] }.map { e ->
            val ag = agente(e["agent_id"])!!
            val ultima = Db.donde("cash_deliveries", "agent_id" to ag["id"], "estado" to "confirmada").maxOfOrNull { it.s("confirmado_at")!! }
            mapOf("delivery_id" to e["id"], "agent_id" to ag["id"], "cobrador" to ag["nombre"], "declarado_usd" to e.d("declarado_usd"),
                "saldo_sistema_usd" to r2(ag.d("caja_usd")), "declarado_at" to e["declarado_at"], "fuera_de_hora" to e.b("fuera_de_hora"), "nota" to e["notas"],
                "dia" to e["dia"], "es_de_mi_equipo" to (ag["supervisor_id"] == yo["id"]),
                "cobros_desde_el_ultimo_arqueo" to Db.t("payments").count { it["caja_agent_id"] == ag["id"] && (ultima == null || it.s("created_at")!! > ultima) })
        }
    }

    rpc("rpc_confirmar_entrega_caja") { c ->
        val e = Db.porId("cash_deliveries", c.s("p_delivery_id")) ?: negocio("Esa entrega no existe.")
        val ag = c.delEquipo(e.s("agent_id"))
        if (e["estado"] != "pendiente") negocio("Esa entrega ya está ${e["estado"]}.")
        val recibido = r2(c.d("p_received_usd")?.takeIf { it >= 0 } ?: negocio("Escribe cuánto recibiste."))
        if (recibido > ag.d("caja_usd") + 0.01) negocio("Recibes más de lo que el asesor tiene en caja (${r2(ag.d("caja_usd"))} USD).")
        val dif = r2(recibido - e.d("declarado_usd"))
        e.putAll(mapOf("estado" to "confirmada", "recibido_usd" to recibido, "diferencia_usd" to dif, "confirmado_por" to c.usuario["id"],
            "confirmado_at" to ahora(), "nota_supervisor" to c.s("p_notes")))
        ag["caja_usd"] = r2(ag.d("caja_usd") - recibido)
        if (kotlin.math.abs(dif) > 0.004) Db.nueva("discrepancies", "agent_id" to ag["id"], "delivery_id" to e["id"], "diferencia_usd" to dif,
            "declarado_usd" to e.d("declarado_usd"), "recibido_usd" to recibido, "nota" to c.s("p_notes"), "estado" to "abierta", "seguimiento" to mutableListOf<Any>())
        entregaResultado(e, ag, if (kotlin.math.abs(dif) > 0.004) "Entrega firmada con una diferencia de $dif USD." else "Entrega firmada.")
    }

    rpc("rpc_rechazar_entrega_caja") { c ->
        val e = Db.porId("cash_deliveries", c.s("p_delivery_id")) ?: negocio("Esa entrega no existe.")
        val ag = c.delEquipo(e.s("agent_id"))
        if (e["estado"] != "pendiente") negocio("Esa entrega ya está ${e["estado"]}.")
        e.putAll(mapOf("estado" to "rechazada", "motivo_rechazo" to c.s("p_motivo"), "confirmado_por" to c.usuario["id"], "rechazada_at" to ahora()))
        alertar(ag["user_id"], "Entrega rechazada", "Tu supervisor rechazó la entrega${c.s("p_motivo")?.let { ": $it" } ?: "."}", "warning", "entrega_rechazada", agentId = ag["id"])
        entregaResultado(e, ag, "Entrega rechazada.")
    }

    rpc("rpc_discrepancias_pendientes") { c ->
        val yo = c.supervisor()
        Db.t("discrepancies").filter { it["estado"] != "resuelta" && agente(it["agent_id"])?.get("supervisor_id") == yo["id"] }.map(::discrepanciaJson)
    }

    rpc("rpc_discrepancia_seguimiento") { c ->
        val d = Db.porId("discrepancies", c.s("p_discrepancia_id")) ?: negocio("Esa discrepancia no existe.")
        c.delEquipo(d.s("agent_id"))
        @Suppress("UNCHECKED_CAST") (d["seguimiento"] as MutableList<Any?>).add(mapOf("fecha" to ahora(), "por" to c.usuario["full_name"],
            "nota" to (c.s("p_nota") ?: negocio("Escribe la nota del seguimiento.")), "contactado" to c.b("p_contactado")))
        d["estado"] = "en_seguimiento"
        mapOf("success" to true, "compromiso_id" to null, "mensaje" to "Seguimiento anotado.", "vence_local" to null)
    }

    rpc("rpc_resolver_discrepancia") { c ->
        val d = Db.porId("discrepancies", c.s("p_discrepancia_id")) ?: negocio("Esa discrepancia no existe.")
        c.delEquipo(d.s("agent_id"))
        if (d["estado"] == "resuelta") negocio("Esa discrepancia ya está resuelta.")
        d.putAll(mapOf("estado" to "resuelta", "resolucion_tipo" to c.req("p_tipo"), "resolucion" to c.req("p_resolucion"), "resuelta_por" to c.usuario["id"], "resuelta_at" to ahora()))
        mapOf("success" to true, "compromiso_id" to null, "mensaje" to "Discrepancia resuelta.", "vence_local" to null)
    }

    // ── the supervisor's own cash closing ──────────────────────────────────────────────────────
    rpc("rpc_supervisor_mi_cierre_de_caja") { c ->
        val yo = c.supervisor()
        val cerroHoy = hoy().toString() in diasCerrados(yo["id"])
        val firmadoHoy = firmadoPor(yo["id"]).filter { it.first == hoy().toString() }
        val hora = LocalTime.now(Db.zona).hour
        mapOf("dia_hoy" to hoy().toString(), "zona_horaria" to Db.zona.id, "hora_local" to hora, "hora_inicio_cierre" to Db.config.i("hora_inicio_cierre"),
            "puede_cerrar_hoy" to (!cerroHoy && hora >= Db.config.i("hora_inicio_cierre")), "cerro_hoy" to cerroHoy, "dias_pendientes" to diasPendientes(yo["id"]),
            "entregas_firmadas_hoy_usd" to r2(firmadoHoy.sumOf { it.second }), "entregas_firmadas_hoy_n" to firmadoHoy.size, "foto_max_horas" to Db.config.i("foto_max_horas"))
    }

    rpc("rpc_supervisor_puede_trabajar") { c ->
        val yo = c.supervisor()
        val pend = diasPendientes(yo["id"])
        mapOf("puede" to pend.isEmpty(), "bloqueo_activo" to pend.isNotEmpty(), "dia_hoy" to hoy().toString(), "dias_pendientes" to pend,
            "cerro_hoy" to (hoy().toString() in diasCerrados(yo["id"])), "mensaje" to if (pend.isEmpty()) null else "Cierra tu caja de ${pend.joinToString(", ")} para seguir trabajando.")
    }

    rpc("rpc_supervisor_cierres_listar") { c ->
        val yo = c.supervisor()
        val desde = hoy().minusDays((c.i("p_dias") ?: 30).toLong()).toString()
        mapOf("cierres" to Db.donde("supervisor_closings", "supervisor_id" to yo["id"]).filter { it.s("dia_local")!! >= desde }.sortedByDescending { it.s("dia_local") }.map { f ->
            mapOf("id" to f["id"], "dia_local" to f["dia_local"], "cerrado_at" to f["cerrado_at"], "fuera_de_dia" to f.b("fuera_de_dia"), "contado_usd" to f.d("contado_usd"),
                "entregas_firmadas_usd" to f.d("entregas_firmadas_usd"), "entregas_firmadas_n" to f.i("entregas_firmadas_n"), "nota" to f["nota"], "confirmado" to f.b("confirmado"),
                "confirmado_at" to f["confirmado_at"], "confirmado_por" to f["confirmado_por"], "confirmacion_nota" to f["confirmacion_nota"])
        }, "pendientes" to listOf(mapOf("supervisor_id" to yo["id"], "supervisor" to yo["full_name"], "dias_pendientes" to diasPendientes(yo["id"]))).filter { (it["dias_pendientes"] as List<*>).isNotEmpty() })
    }

    rpc("rpc_supervisor_cerrar_caja") { c ->
        val yo = c.supervisor()
        val dia = c.req("p_dia").take(10)
        if (dia in diasCerrados(yo["id"])) negocio("La caja del $dia ya está cerrada.")
        if (dia > hoy().toString() || (dia < hoy().toString() && dia !in diasPendientes(yo["id"]))) negocio("No tienes caja por cerrar el $dia.")
        if (dia == hoy().toString() && LocalTime.now(Db.zona).hour < Db.config.i("hora_inicio_cierre")) negocio("Todavía no es hora de cerrar la caja de hoy.")
        val contado = c.d("p_contado_usd")?.takeIf { it >= 0 } ?: negocio("Escribe el efectivo que contaste.")
        for (foto in listOf("efectivo", "planilla")) {
            val ruta = c.s("p_foto_$foto") ?: negocio("Falta la foto de la $foto.")
            if ("evidencias/$ruta" !in Db.archivos) negocio("No encuentro la foto de la $foto; vuelve a subirla.")
            val tomada = c.s("p_${foto}_tomada_at")?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: negocio("Falta la hora de la foto de la $foto.")
            if (tomada.isBefore(OffsetDateTime.now().minusHours(Db.config.i("foto_max_horas").toLong()))) negocio("La foto de la $foto es muy vieja: tómala de nuevo.")
        }
        val firmado = firmadoPor(yo["id"]).filter { it.first == dia }
        val f = Db.nueva("supervisor_closings", "supervisor_id" to yo["id"], "dia_local" to dia, "cerrado_at" to ahora(), "fuera_de_dia" to (dia != hoy().toString()),
            "contado_usd" to r2(contado), "entregas_firmadas_usd" to r2(firmado.sumOf { it.second }), "entregas_firmadas_n" to firmado.size, "nota" to c.s("p_nota"),
            "confirmado" to false, "foto_efectivo" to c.s("p_foto_efectivo"), "foto_planilla" to c.s("p_foto_planilla"),
            "efectivo_lat" to c.d("p_efectivo_lat"), "efectivo_lng" to c.d("p_efectivo_lng"), "planilla_lat" to c.d("p_planilla_lat"), "planilla_lng" to c.d("p_planilla_lng"))
        f["id"]
    }

    rpc("rpc_efectivo_por_justificar_equipo") { c ->
        val yo = c.supervisor()
        val mias = Db.t("offline_payments").filter { agente(it["agent_id"])?.get("supervisor_id") == yo["id"] }
        mapOf("ok" to true, "por_justificar" to mias.filter { it["estado"] == "anotado" || it["estado"] == "rechazado" }.map(::filaSinConexion),
            "por_revisar" to mias.filter { it["estado"] == "por_revisar" }.map(::filaSinConexion))
    }
}
