/**
 * Part of the local stand-in of the app's Supabase backend (for tests and local runs):
 * collector applications (postulación): countries, invitation codes, pre-check and the final filing.
 */
package stubs.supabase

private fun codigoInvitacion(codigo: String?): Fila? = codigo?.let { k -> Db.t("invitation_codes").find { it.s("codigo").equals(k.trim(), true) } }

/** Pre-check of an application: {consultado, puede, mensaje}. */
private fun revisar(paisCod: String?, cedula: String?, codigo: String?): Map<String, Any?> {
    fun no(m: String) = mapOf("consultado" to true, "puede" to false, "mensaje" to m)
    val p = pais(paisCod?.uppercase())
    if (p == null || !p.b("habilitado")) return no("Todavía no recibimos postulaciones de ese país.")
    val ced = cedula?.uppercase()?.filter { it.isLetterOrDigit() } ?: return no("Falta tu número de documento.")
    Db.t("applications").find { it["pais"] == p["codigo"] && it.s("cedula")?.uppercase()?.filter { c -> c.isLetterOrDigit() } == ced }
        ?.let { return no("Ya hay una postulación con ese documento (${it["estado"]}).") }
    Db.t("clients").find { it.s("cedula")?.uppercase()?.filter { c -> c.isLetterOrDigit() } == ced && Situacion(it).diasAtraso > 0 }
        ?.let { return no("Ese documento tiene pagos vencidos con Zion. Ponte al día antes de postularte.") }
    if (codigo != null) {
        val ic = codigoInvitacion(codigo)
        if (ic == null || !ic.b("activo")) return no("El código de invitación no es válido.")
        if (franquicia(ic["franchise_id"])?.get("pais") != p["codigo"]) return no("Ese código de invitación es de otro país.")
    }
    return mapOf("consultado" to true, "puede" to true, "mensaje" to null)
}

fun registrarPostulacion() {
    rpc("rpc_paises_para_registro", anonima = true) { _ ->
        Db.t("countries").filter { it.b("habilitado") }.map { mapOf("codigo" to it["codigo"], "nombre" to it["nombre"], "documento" to it["documento"], "indicativo" to it["prefijo_telefono"]) }
    }

    rpc("rpc_franquicias_para_postular", anonima = true) { _ ->
        Db.t("franchises").filter { it.b("activa") }.map { mapOf("id" to it["id"], "nombre" to it["nombre"], "ciudad" to it["ciudad"]) }
    }

    rpc("rpc_validar_codigo_invitacion", anonima = true) { c ->
        val ic = codigoInvitacion(c.s("p_codigo"))
        val fr = franquicia(ic?.get("franchise_id"))
        when {
            ic == null -> mapOf("valido" to false, "franquicia" to null, "ciudad" to null, "mensaje" to "Ese código no existe.", "pais" to null)
            !ic.b("activo") -> mapOf("valido" to false, "franquicia" to null, "ciudad" to null, "mensaje" to "Ese código ya no está vigente.", "pais" to null)
            else -> mapOf("valido" to true, "franquicia" to fr?.get("nombre"), "ciudad" to fr?.get("ciudad"), "mensaje" to null, "pais" to fr?.get("pais"))
        }
    }

    rpc("rpc_revisar_postulacion", anonima = true) { c -> revisar(c.s("p_pais"), c.s("p_cedula"), c.s("p_codigo")) }
    rpc("rpc_postulacion_revisar", anonima = true) { c -> revisar(c.s("p_pais"), c.s("p_cedula"), c.s("p_codigo_invitacion")) }

    rpc("rpc_completar_postulacion_cobrador", anonima = true) { c ->
        val sub = c.sub ?: throw Falla(401, mapOf("code" to "42501", "message" to "permission denied for function rpc_completar_postulacion_cobrador"))
        val au = Db.porId("auth_users", sub)!!
        if (Db.t("system_users").any { it["auth_user_id"] == sub }) negocio("Ya enviaste tu postulación con esta cuenta.")
        val r = revisar(c.s("p_pais"), c.s("p_cedula"), c.s("p_codigo_invitacion"))
        if (r["puede"] != true) negocio(r["mensaje"] as String)
        val datos = listOf("p_nombre", "p_cedula", "p_telefono", "p_zona").associateWith { c.req(it) }
        val fr = codigoInvitacion(c.s("p_codigo_invitacion"))?.let { franquicia(it["franchise_id"]) }
            ?: Db.t("franchises").firstOrNull { it.b("activa") && it["pais"] == c.s("p_pais")?.uppercase() } ?: negocio("No hay franquicias abiertas en ese país.")
        val docs = listOf("p_doc_front_url", "p_doc_back_url", "p_selfie_url", "p_utility_bill_url", "p_foto_perfil_url").mapNotNull { k -> c.s(k)?.let { k to it } }.toMap()
        docs.forEach { (k, ruta) -> if (listOf("kyc/$ruta", "agent-kyc/$ruta", ruta).none { it in Db.archivos }) negocio("No encuentro el documento ${k.removePrefix("p_").removeSuffix("_url")}; vuelve a subirlo.") }
        val ag = Db.nueva("agents", "nombre" to datos["p_nombre"], "zona" to datos["p_zona"], "telefono" to datos["p_telefono"], "franchise_id" to fr["id"],
            "supervisor_id" to Db.t("system_users").find { it["role"] == "supervisor" && it["franchise_id"] == fr["id"] }?.get("id"), "estado" to "postulado",
            "caja_usd" to 0.0, "tope_caja_usd" to 0.0, "nivel" to "bronce", "nivel_score" to 0.0, "desde" to hoy().toString(), "expediente_completo" to (docs.size >= 4))
        val u = Db.nueva("system_users", "auth_user_id" to sub, "email" to au["email"], "full_name" to datos["p_nombre"], "role" to "agent", "agent_id" to ag["id"],
            "is_active" to true, "franchise_id" to fr["id"], "telefono" to datos["p_telefono"])
        ag["user_id"] = u["id"]
        val post = Db.nueva("applications", "auth_user_id" to sub, "agent_id" to ag["id"], "nombre" to datos["p_nombre"], "cedula" to datos["p_cedula"],
            "telefono" to datos["p_telefono"], "zona" to datos["p_zona"], "pais" to c.s("p_pais")?.uppercase(), "codigo_invitacion" to c.s("p_codigo_invitacion"),
            "direccion" to c.s("p_direccion"), "contacto_emergencia_nombre" to c.s("p_contacto_emergencia_nombre"),
            "contacto_emergencia_telefono" to c.s("p_contacto_emergencia_telefono"), "documentos" to docs, "franchise_id" to fr["id"], "estado" to "en_revision")
        ag["supervisor_id"]?.let { alertar(it, "Nueva postulación", "${datos["p_nombre"]} se postuló como asesor en ${fr["nombre"]}.", "info", "postulacion") }
        mapOf("success" to true, "postulacion_id" to post["id"], "mensaje" to "Recibimos tu postulación. Te avisaremos cuando esté aprobada.")
    }
}
