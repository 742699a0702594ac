/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * session-start RPCs (state, codes, alerts, realtime topics, app update, parameters) and reported payments.
 */
package stubs.supabase

import java.security.MessageDigest

private fun alertaJson(a: Fila): Map<String, Any?> {
    val cl = cliente(a["client_id"])
    val ag = agente(a["agent_id"])
    return mapOf("id" to a["id"], "titulo" to a["titulo"], "cuerpo" to a["cuerpo"], "severidad" to a["severidad"], "creada" to a["creada"],
        "leida" to a.b("leida"), "tipo" to a["tipo"], "client_id" to a["client_id"], "cliente" to cl?.get("nombre"), "telefono" to cl?.get("telefono"),
        "telefono_alterno" to cl?.get("telefono_alterno"), "equipo" to Db.t("devices").find { it["client_id"] == a["client_id"] }?.get("equipo"),
        "cobrador" to ag?.get("nombre"), "agent_id" to a["agent_id"], "telefono_cobrador" to ag?.get("telefono"), "atendida" to a.b("atendida"),
        "metadata" to mapOf("alert_id" to a["id"]))
}

/** A reported payment as the app's PagoReportado reads it. */
fun pagoReportadoJson(r: Fila): Map<String, Any?> {
    val cl = cliente(r["client_id"])
    return mapOf("id" to r["id"], "alert_id" to r["alert_id"], "client_id" to r["client_id"], "cliente" to cl?.get("nombre"),
        "telefono" to cl?.get("telefono"), "loan_id" to r["loan_id"], "monto" to r.d("monto"), "moneda" to r["moneda"], "forma" to r["forma"],
        "referencia" to r["referencia"], "comprobante_path" to r["comprobante_path"], "nota" to r["nota"], "reportado_at" to r["reportado_at"],
        "saldo_por_cobrar_usd" to (cl?.let { Situacion(it).saldoUsd } ?: 0.0), "forma_detalle" to r["forma_detalle"], "forma_nombre" to r["forma_nombre"])
}

fun registrarSesion() {
    rpc("rpc_mi_estado_agente") { c ->
        val u = c.usuario
        val a = agenteDeUsuario(u["id"])
        val fr = franquicia(a?.get("franchise_id") ?: u["franchise_id"])
        val estado = a?.s("estado") ?: if (u.b("is_active")) "activo" else "inactivo"
        val mensaje = when {
            !u.b("is_active") -> "Tu cuenta se encuentra inactiva. Contacta a supervisión."
            estado == "postulado" -> "Tu postulación está en revisión. Te avisaremos cuando puedas empezar a cobrar."
            estado != "activo" -> "Tu cuenta está $estado. Habla con tu supervisor."
            else -> null
        }
        mapOf("rol" to u["role"], "agent_id" to a?.get("id"), "nombre" to u["full_name"], "zona" to a?.get("zona"), "estado" to estado,
            "puede_trabajar" to (mensaje == null), "caja_usd" to r2(a?.d("caja_usd") ?: efectivoSupervisor(u["id"])),
            "tope_caja_usd" to (a?.d("tope_caja_usd") ?: 0.0), "mensaje" to mensaje,
            "franquicia" to fr?.let { mapOf("id" to it["id"], "nombre" to it["nombre"], "ciudad" to it["ciudad"], "pais" to it["pais"]) },
            "alertas_sin_leer" to Db.donde("alerts", "user_id" to u["id"]).count { !it.b("leida") }, "nivel" to a?.get("nivel"), "nivel_score" to a?.get("nivel_score"))
    }

    rpc("rpc_mis_codigos") { c ->
        val u = c.usuario
        val a = agenteDeUsuario(u["id"])
        val fr = franquicia(a?.get("franchise_id") ?: u["franchise_id"])
        val sup = usuario(a?.get("supervisor_id"))
        mapOf("rol" to u["role"], "mio" to (a?.get("codigo") ?: u["codigo"]), "franquicia" to fr?.let { mapOf("codigo" to it["codigo"], "nombre" to it["nombre"]) },
            "supervisor" to sup?.let { mapOf("codigo" to it["codigo"], "nombre" to it["full_name"]) })
    }

    rpc("rpc_codigos_del_equipo") { c ->
        val s = c.supervisor()
        equipoDe(s["id"]).map { mapOf("agent_id" to it["id"], "codigo" to it["codigo"], "supervisor_codigo" to s["codigo"]) }
    }

    rpc("rpc_mi_codigo_de_registro") { c ->
        val u = c.usuario
        val a = agenteDeUsuario(u["id"])
        if (a != null) mapOf("code" to a["codigo"], "tipo" to "asesor", "nombre" to a["nombre"])
        else franquicia(u["franchise_id"]).let { mapOf("code" to it?.get("codigo"), "tipo" to "franquicia", "nombre" to it?.get("nombre")) }
    }

    rpc("rpc_mis_alertas") { c ->
        val mias = Db.donde("alerts", "user_id" to c.usuario["id"]).sortedByDescending { instante(it.s("creada")!!) }
        mapOf("sin_leer" to mias.count { !it.b("leida") }, "alertas" to mias.take(c.i("p_limit") ?: 30).map(::alertaJson),
            "sirena_ventana_min" to Db.config.i("sirena_ventana_min"))
    }

    rpc("rpc_marcar_alertas_leidas") { c ->
        val n = Db.donde("alerts", "user_id" to c.usuario["id"]).filter { !it.b("leida") }.onEach { it["leida"] = true }.size
        mapOf("marcadas" to n)
    }

    rpc("rpc_mark_device_alert_processed") { c ->
        val a = Db.porId("alerts", c.req("p_alert_id")) ?: negocio("Esa alerta no existe.")
        if (a["user_id"] != c.usuario["id"] && !puedeVerAgente(c.usuario, a["agent_id"])) sinPermiso()
        a["atendida"] = true; a["leida"] = true; a["atendida_por"] = c.s("p_by_user_id") ?: c.usuario["id"]; a["atendida_at"] = ahora()
        mapOf("success" to true, "alert_id" to a["id"])
    }

    rpc("rpc_mi_aviso_alertas") { c ->
        mapOf("ok" to true, "temas" to listOf(ServidorSupabase.tema(c.usuario["id"])), "evento" to "poll", "evento_prueba" to "probe",
            "respaldo_segundos" to Db.config.i("respaldo_segundos"), "refrescar_segundos" to Db.config.i("refrescar_segundos"), "motivo" to null)
    }

    rpc("rpc_probar_mi_aviso_alertas") { c ->
        val n = ServidorSupabase.avisar(c.usuario["id"], "probe")
        mapOf("ok" to true, "motivo" to if (n == 0) "Nadie escucha tu canal ahora." else null)
    }

    rpc("rpc_app_check_update") { c ->
        val actual = c.i("p_version_code") ?: 0
        val v = Db.donde("app_versions", "app" to (c.s("p_app") ?: "asesor")).maxByOrNull { it.i("version_code") }
        val bytes = v?.let { Db.archivos[it.s("apk")] }
        val sha = bytes?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }
        val base = Db.config.s("apk_base_url") ?: (ServidorSupabase.urlSegura + "/storage/v1/object/public/")
        mapOf("actualizar" to (v != null && v.i("version_code") > actual), "obligatoria" to (v != null && actual < v.i("min_version_code")),
            "version_code" to v?.i("version_code"), "version_name" to v?.get("version_name"), "apk_url" to v?.let { base + it.s("apk") },
            "apk_sha256" to sha, "notas" to v?.get("notas"), "min_version_code" to v?.i("min_version_code"), "consultar_en_horas" to Db.config.d("consultar_en_horas"))
    }

    rpc("rpc_asesor_parametros") { c ->
        c.usuario
        val k = Db.config
        mapOf("caja_aviso_pct" to k["caja_aviso_pct"], "compromiso_max_dias" to k["compromiso_max_dias"], "compromiso_horas" to k["compromiso_horas"],
            "cobro_parcial_tolerancia" to k["cobro_parcial_tolerancia"])
    }

    rpc("rpc_cobro_sin_conexion_limites") { c ->
        c.usuario
        val k = Db.config
        mapOf("max_pendientes" to k.i("max_pendientes"), "max_monto_usd" to k.d("max_monto_usd"), "horas_revision" to k.i("horas_revision"),
            "tolerancia_reloj_min" to k.i("tolerancia_reloj_min"))
    }

    rpc("rpc_ficha_de_pais", anonima = true) { c ->
        val p = pais(c.req("p_pais").uppercase()) ?: negocio("Ese país no está disponible.")
        mapOf("codigo" to p["codigo"], "nombre" to p["nombre"], "moneda" to p["moneda"], "prefijo_telefono" to p["prefijo_telefono"],
            "zona_horaria" to p["zona_horaria"], "habilitado" to p.b("habilitado"), "formas_pago" to p["formas_pago"])
    }

    rpc("rpc_agent_report_location") { c ->
        val a = c.agente
        a["ultima_senal"] = ahora(); a["lat"] = c.d("p_lat"); a["lng"] = c.d("p_lng")
        Db.nueva("agent_locations", "agent_id" to a["id"], "lat" to c.d("p_lat"), "lng" to c.d("p_lng"), "accuracy" to c.d("p_accuracy"), "battery" to c.i("p_battery_level"))
        mapOf("ok" to true)
    }

    // ── payments reported by clients ───────────────────────────────────────────────────────────
    rpc("rpc_pagos_reportados_pendientes") { c ->
        val yo = c.usuario
        Db.donde("reported_payments", "estado" to "pendiente").filter { puedeVerAgente(yo, it["agent_id"]) }
            .sortedByDescending { instante(it.s("reportado_at")!!) }.take(c.i("p_limite") ?: 100).map(::pagoReportadoJson)
    }

    rpc("rpc_resolver_pago_reportado") { c ->
        val yo = c.usuario
        val r = Db.porId("reported_payments", c.req("p_reporte_id")) ?: negocio("Ese reporte de pago no existe.")
        if (!puedeVerAgente(yo, r["agent_id"])) sinPermiso("Ese reporte no es de tu equipo.")
        if (r["estado"] != "pendiente") negocio("Ese reporte ya fue resuelto (${r["estado"]}).")
        Db.porId("alerts", r["alert_id"])?.let { it["atendida"] = true; it["leida"] = true }
        r["resuelto_por"] = yo["id"]; r["resuelto_rol"] = yo["role"]; r["resuelto_at"] = ahora()
        when (c.req("p_accion")) {
            "confirmar", "aprobar", "aceptar" -> {
                val monto = c.d("p_monto")?.takeIf { it > 0 } ?: r.d("monto")
                val moneda = r.s("moneda") ?: "USD"
                val tasa = if (moneda == "USD") 1.0 else pais(franquicia(agente(r["agent_id"])?.get("franchise_id"))?.get("pais"))?.d("tasa") ?: 1.0
                val cuota = Db.porId("loans", r["loan_id"])?.let { pendientesDe(it["id"]).firstOrNull() } ?: negocio("Ese crédito ya no tiene cuotas por cobrar.")
                val metodo = when (r["forma"]) { "efectivo" -> "cash"; "pago_movil" -> "mobile"; else -> "transfer" }
                val p = registrarPago(yo, agente(r["agent_id"])!!, cuota, monto, tasa, moneda, metodo, c.s("p_referencia") ?: r.s("referencia"), "reporte-${r["id"]}", enCaja = false)
                r["estado"] = "confirmado"; r["monto_confirmado"] = monto; r["payment_id"] = p["id"]; r["recibo"] = p["numero"]
                @Suppress("UNCHECKED_CAST")
                val det = (p["detalle"] as List<Map<String, Any?>>).map { d ->
                    val q = Db.porId("installments", d["installment_id"])!!
                    mapOf("numero" to q.i("numero"), "quedo" to if (falta(q) > 0.004) "partial" else "paid", "falta_usd" to falta(q), "aplicado_usd" to d["aplicado_usd"])
                }
                mapOf("success" to true, "reporte_id" to r["id"], "estado" to "confirmado", "recibo" to p["numero"], "applied_usd" to p["usd"], "motivo" to null, "status" to "ok", "detalle" to det)
            }
            "rechazar" -> {
                r["estado"] = "rechazado"; r["motivo_rechazo"] = c.s("p_motivo") ?: negocio("Escribe el motivo del rechazo.")
                mapOf("success" to true, "reporte_id" to r["id"], "estado" to "rechazado", "recibo" to null, "applied_usd" to 0.0, "motivo" to r["motivo_rechazo"], "status" to "ok", "detalle" to emptyList<Any>())
            }
            else -> negocio("Acción no válida: usa confirmar o rechazar.")
        }
    }

    rpc("rpc_compromiso_de_pago_reportado") { c ->
        val r = Db.porId("reported_payments", c.req("p_reporte_id")) ?: negocio("Ese reporte de pago no existe.")
        if (!puedeVerAgente(c.usuario, r["agent_id"])) sinPermiso("Ese reporte no es de tu equipo.")
        val cm = nuevoCompromiso(c, r["client_id"] as String, r["agent_id"], c.d("p_monto_usd"), c.req("p_vence_at"), null, null, c.s("p_nota"), null)
        cm["reporte_id"] = r["id"]; r["estado"] = "compromiso"; r["compromiso_id"] = cm["id"]
        Db.porId("alerts", r["alert_id"])?.let { it["atendida"] = true }
        mapOf("success" to true, "compromiso_id" to cm["id"], "mensaje" to "Compromiso registrado.", "vence_local" to diaDe(cm["vence_at"]) + " " + horaDe(cm["vence_at"]))
    }
}
