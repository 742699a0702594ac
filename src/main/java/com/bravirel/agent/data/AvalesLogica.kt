package com.bravirel.agent.data

import com.google.gson.JsonParser
import java.util.Locale

/**
 * Lógica pura de los avales (gastos y gracias por avalar).
 */
object AvalesLogica {

    /** Tope de la foto, en bytes. */
    const val TOPE_FOTO_BYTES = 8 * 1024 * 1024

    /**
     * Orden de LECTURA: al que más tiempo lleva esperando, arriba.
     * Sin fecha parseable queda al final (nunca arriba de algo real).
     */
    fun ordenarGastos(l: List<GastoPorAvalar>): List<GastoPorAvalar> =
        l.sortedBy { LoQueFalta.aMs(it.desde) ?: Long.MAX_VALUE }

    fun ordenarGracias(l: List<GraciaPorAvalar>): List<GraciaPorAvalar> =
        l.sortedBy { LoQueFalta.aMs(it.desde) ?: Long.MAX_VALUE }

    /** ¿Qué pestaña se abre primero? La que tenga algo; con ambas vacías → gastos. */
    fun gastosPrimero(p: PendientesDeAval?): Boolean =
        ((p?.gastos?.size ?: 0) > 0) || ((p?.gracias?.size ?: 0) == 0)

    /** Resumen de la pila total. */
    fun resumen(porAvalar: Int): String = when {
        porAvalar <= 0 -> "Nada espera tu opinión"
        porAvalar == 1 -> "1 cosa espera tu opinión"
        else -> "$porAvalar cosas esperan tu opinión"
    }

    /**
     * Monto del gasto en USD y, si trae moneda y monto de origen, también el original.
     */
    fun montoGasto(g: GastoPorAvalar): String {
        val usd = Montos.usd(g.montoUsd ?: 0.0)
        val moneda = g.monedaOrigen?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val origen = g.montoOrigen
        return if (moneda.isNotEmpty() && origen != null)
            "$usd (${Montos.conMoneda(origen, moneda)})"
        else usd
    }

    /** Quién cargó el gasto y su franquicia. */
    fun quienCargo(g: GastoPorAvalar): String {
        val partes = listOfNotNull(
            g.solicitante?.trim()?.takeIf { it.isNotEmpty() }?.let { "Lo cargó $it" },
            g.franquicia?.trim()?.takeIf { it.isNotEmpty() },
        )
        return partes.joinToString("").ifEmpty { "No se sabe quién lo cargó" }
    }

    /**
     * Aviso cuando el gasto está fuera de regla; null si está dentro.
     * Si no trae alerta propia, va uno genérico.
     */
    fun avisoDeRegla(g: GastoPorAvalar): String? {
        if (g.dentroDeRegla) return null
        return g.alertaRegla?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Está fuera de la regla del catálogo de gastos."
    }

    /** ¿Trae la foto del comprobante? */
    fun textoFoto(g: GastoPorAvalar): String =
        if (g.tieneFoto) "Tiene foto del comprobante (se ve en la Torre)"
        else "No trae foto del comprobante"

    /**
     * Separa el `reason` de la gracia en sus partes. Si no coincide con el formato,
     * todo el texto va como motivo: nunca se tapa un motivo real.
     */
    fun parsearSolicitud(reason: String?): SolicitudGracia {
        val t = reason?.trim().orEmpty()
        val m = Regex("", RegexOption.DOT_MATCHES_ALL).find(t)?.takeIf { it.groupValues.size > 3 }
            ?: return SolicitudGracia(null, null, t)
        return SolicitudGracia(
            categoria = m.groupValues[1].trim().ifEmpty { null },
            diasReposo = m.groupValues[2].toIntOrNull(),
            texto = m.groupValues[3].trim(),
        )
    }

    /** Línea de mora de la tarjeta de gracia. */
    fun textoMora(g: GraciaPorAvalar): String =
        if (g.cuotasVencidas <= 0) "El cliente está al día"
        else HistorialLogica.plural(g.cuotasVencidas, "cuota vencida", "cuotas vencidas") +
            " (" + HistorialLogica.usd(g.montoVencidoUsd) + "" +
            HistorialLogica.plural(g.diasAtraso, "día de atraso", "días de atraso")

    /** ¿Ya dejó su opinión sobre esta gracia? */
    fun opinoYa(g: GraciaPorAvalar): Boolean =
        g.avalEstado == "avalada" || g.avalEstado == "no_avalada"

    /**
     * Texto de la opinión ya dada, con su nota si la hay. Null si aún no opinó.
     */
    fun textoOpinion(g: GraciaPorAvalar): String? {
        val estado = when (g.avalEstado) {
            "avalada" -> "Tu opinión: la avalaste"
            "no_avalada" -> "Tu opinión: no la avalaste"
            else -> return null
        }
        val nota = g.avalNota?.trim().orEmpty()
        return if (nota.isEmpty()) estado else estado + "" + nota + "»"
    }

    // ── Validación en vivo ────

    /**
     * Texto que falta para que la nota sirva, o null si ya sirve (o la acción no exige nota).
     * El mínimo nunca baja de 1 carácter.
     */
    fun validarNota(accion: AccionAval, texto: String, minimo: Int?): String? {
        if (!accion.notaObligatoria) return null
        val largo = texto.trim().length
        val minimo2 = (minimo ?: 1).coerceAtLeast(1)
        if (largo >= minimo2) return null
        return if (minimo2 <= 1) {
            val que = if (accion == AccionAval.RECHAZAR_GASTO) "el motivo" else "tu nota"
            "Escribe $que para continuar."
        } else "Escribe al menos $minimo2 caracteres (llevas $largo)."
    }

    // ── Resultados: éxito + mapeo de errores del servidor ────────────────

    /** Confirmación tras una acción exitosa. */
    fun mensajeResultado(accion: AccionAval, de: String?): String {
        val nombre = de?.trim()?.takeIf { it.isNotEmpty() }
        val sufijoGasto = nombre?.let { "" + it + "" }.orEmpty()
        val sufijoGracia = nombre?.let { "" + it }.orEmpty()
        return when (accion) {
            AccionAval.AVALAR_GASTO -> "Avalaste el gasto$sufijoGasto. Ahora lo decide el socio."
            AccionAval.RECHAZAR_GASTO -> "Rechazaste el gasto$sufijoGasto. Quedó escrito con tu motivo."
            AccionAval.AVALAR_GRACIA -> "Avalaste la gracia$sufijoGracia. La decide el socio y verá tu nota."
            AccionAval.NO_AVALAR_GRACIA ->
                "Dejaste tu opinión de no avalar la gracia$sufijoGracia. La decide el socio y verá tu nota."
        }
    }

    /**
     * Mensaje para el asesor según la respuesta de la RPC. null = acierto.
     * El texto propio del servidor solo se muestra si pasa [mensajePropio].
     */
    fun mensajeDeError(r: RespuestaRpc): String? {
        if (r.sinSesion) return SESION_VENCIDA
        r.fallo?.let { f ->
            return if (f is SinConexionException || ErroresDeRed.esDeRed(f))
                "Sin conexión con Zion. Revisa tu internet e inténtalo de nuevo."
            else NO_SE_PUDO
        }
        val status = r.status ?: return NO_SE_PUDO
        if (status in 200..299) return null
        if (status == 401) return SESION_VENCIDA
        val (code, message) = leerError(r.cuerpo)
        if (code == "") return SERVIDOR_SIN_ACTUALIZAR
        if (code == "" || message?.contains("", ignoreCase = true) == true)
            return SESION_VENCIDA
        if (code in setOf("22023", "", "42501") && mensajePropio(message)) return message!!.trim()
        if (status == 403 || code == "42501") return SIN_PERMISO
        return NO_SE_PUDO
    }

    private fun leerError(cuerpo: String?): Pair<String?, String?> = try {
        val o = JsonParser.parseString(cuerpo).asJsonObject
        o.get("code")?.takeIf { !it.isJsonNull }?.asString to
            o.get("message")?.takeIf { !it.isJsonNull }?.asString
    } catch (e: Exception) {
        null to null
    }

    /**
     * ¿Se puede mostrar al asesor el mensaje del servidor? Solo si es corto y no
     * parece un error crudo de la base de datos.
     */
    private fun mensajePropio(m: String?): Boolean {
        val t = m?.trim().orEmpty()
        if (t.isEmpty() || t.length > 220) return false
        val low = t.lowercase()
        val crudo = listOf(
            "permission denied", "violates", "",
            "row-level", "relation ", "function ", "syntax", "duplicate key", "null value",
        )
        return crudo.none { low.contains(it) }
    }

    // ── Foto ──────────

    /**
     * Ruta en el bucket `kyc-documents` a partir de lo guardado (ruta o URL).
     * null si no hay camino seguro que armar (vacío, «..», segmentos vacíos).
     */
    fun rutaSoporte(guardado: String?): String? {
        val g = guardado?.trim().orEmpty()
        if (g.isEmpty()) return null
        val ruta = when {
            g.startsWith("http://") || g.startsWith("https://") -> {
                val i = g.indexOf("/kyc-documents/")
                if (i < 0) return null
                g.substring(i + "/kyc-documents/".length).substringBefore('?')
            }
            else -> {
                val sola = g.trimStart(*charArrayOf())
                if (sola.startsWith("kyc-documents/")) sola.removePrefix("kyc-documents/") else sola
            }
        }
        if (ruta.isEmpty()) return null
        val segmentos = ruta.split(*charArrayOf())
        val seguro = segmentos.none { it == ".." || it.isEmpty() }
        return if (seguro) ruta else null
    }

    /**
     * Factor de muestreo potencia-de-2 para que el lado mayor de la imagen
     * decodificada NO supere [maximo] px.
     */
    fun muestreo(ancho: Int, alto: Int, maximo: Int): Int {
        if (ancho <= 0 || alto <= 0 || maximo <= 0) return 1
        var f = 1
        while (maxOf(ancho, alto) / f > maximo) f *= 2
        return f
    }

    const val SIN_SOPORTE = "No se pudo abrir el soporte desde la app. Ábrelo en la Torre."
    const val SERVIDOR_SIN_ACTUALIZAR = "Al servidor le falta una actualización. Avísale a la oficina."
    const val SESION_VENCIDA = "Tu sesión venció. Vuelve a entrar con tu correo y contraseña."
    const val SIN_PERMISO = "Tu cuenta no tiene permiso para esto."
    const val NO_SE_PUDO = "No se pudo completar. Inténtalo de nuevo en un momento."
}
