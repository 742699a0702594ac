package com.bravirel.agent.data

import java.time.LocalDate
import java.util.Locale

/**
 * Lógica de "Mi equipo" (supervisor y socio). Ninguna de estas reglas calcula un saldo
 * ni un monto: los agregados llegan hechos; aquí solo se ordenan, etiquetan y validan.
 */
object MiEquipoLogica {

    private fun usd(v: Double?): String = HistorialLogica.usd(v)

    // ── LA PRUEBA: dinero del asesor ────────────────────────────────────────────

    /** Un renglón de la tarjeta de dinero del asesor. */
    data class FilaDinero(val titulo: String, val valor: String, val detalle: String?)

    /** De un vistazo: cuánto salió de la caja vs. cuánto entró (cobros / entregas). */
    fun filasDinero(r: ResumenDineroAsesor): List<FilaDinero> = buildList {
        // Recargas de caja que se le dieron.
        add(
            FilaDinero(
                "Se le dio",
                usd(r.recargas?.totalUsd),
                HistorialLogica.plural(r.recargas?.cantidad, "recarga de caja", "recargas de caja"),
            ),
        )
        // Lo que desembolsó, con el desglose en efectivo y por otro medio.
        val desembolsos = r.desembolsos
        // A null breakdown becomes 0, which drops the "other method" segment.
        val otros = desembolsos?.otrosUsd ?: 0.0
        // The cash segment appears only when at least one credit was disbursed.
        add(
            FilaDinero(
                "Desembols\u00f3",
                usd(desembolsos?.totalUsd),
                listOfNotNull(
                    HistorialLogica.plural(desembolsos?.cantidad, "cr\u00e9dito", "cr\u00e9ditos"),
                    if ((desembolsos?.cantidad ?: 0) > 0) "${usd(desembolsos?.efectivoUsd)} en efectivo" else null,
                    if (otros > 0.004) "${usd(otros)} por otro medio" else null,
                ).joinToString(" \u00b7 "),
            ),
        )
        // Cobros: la plata que entra a la caja.
        val cobros = r.cobros
        add(
            FilaDinero(
                "Recogi\u00f3",
                usd(cobros?.totalUsd),
                listOfNotNull(
                    HistorialLogica.plural(cobros?.cantidad, "cobro", "cobros"),
                    if ((cobros?.cantidad ?: 0) > 0) "${usd(cobros?.efectivoEnSuCajaUsd)} en efectivo a su caja" else null,
                ).joinToString(" \u00b7 "),
            ),
        )
        // Always shown, even with no handovers, unlike refunds below.
        add(
            FilaDinero("Entreg\u00f3", usd(r.entregas?.totalUsd), HistorialLogica.plural(r.entregas?.cantidad, "entrega firmada", "entregas firmadas")),
        )
        // Devoluciones: solo se muestran si hubo alguna.
        if ((r.devoluciones?.cantidad ?: 0) > 0) {
            add(
                FilaDinero(
                    "Le devolvieron",
                    usd(r.devoluciones?.totalUsd),
                    HistorialLogica.plural(r.devoluciones?.cantidad, "cr\u00e9dito devuelto", "cr\u00e9ditos devueltos"),
                ),
            )
        }
    }

    /** Cartera viva = la plata prestada en la calle. Se muestra en un renglón aparte. */
    fun filaPrestado(r: ResumenDineroAsesor): FilaDinero {
        val c = r.carteraViva
        return FilaDinero(
            "Tiene prestado",
            usd(c?.capitalPrestadoUsd),
            "${HistorialLogica.plural(
                c?.creditos,
                "cr\u00e9dito vivo",
                "cr\u00e9ditos vivos",
            )} \u00b7 ${usd(c?.saldoPorCobrarUsd)} por cobrar",
        )
    }

    /** Candado operativo: lleva encima más efectivo del tope de caja. */
    fun sobreElTope(r: ResumenDineroAsesor?): Boolean {
        // Any missing piece (summary, cash box, cap or amount carried) means no lock.
        val caja = r?.caja ?: return false
        val tope = caja.topeCajaUsd ?: return false
        val encima = caja.llevaEncimaUsd ?: return false
        // 0 = sin tope configurado → sin candado. Con una pequeña tolerancia.
        return tope > 0 && encima > tope + 0.004
    }

    /** Tope de caja formateado, o "Sin definir" si no hay tope. */
    fun textoTope(r: ResumenDineroAsesor?): String =
        r?.caja?.topeCajaUsd?.let(HistorialLogica::montoGrande) ?: "Sin definir"

    /** Etiqueta corta de la forma de desembolso. Delega al catálogo ([HistorialLogica.forma]). */
    fun formaDesembolso(f: String?): String = HistorialLogica.forma(f)

    // ── LA LISTA: urgencia y etiquetas de la ruta ───────────────────────────────

    /**
     * Etiqueta visible de la urgencia (llega el código, no el texto). Los días vencidos
     * se leen tal como llegan, sin recalcular. null-safe.
     */
    fun etiquetaUrgencia(urgencia: String?, diasVencido: Int?): String = when (urgencia) {
        "vencida" -> {
            // Null overdue days read as "0 días de mora"; the value is not recalculated.
            val d = diasVencido ?: 0
            if (d == 1) "1 d\u00eda de mora" else "$d d\u00edas de mora"
        }
        "hoy" -> "Vence hoy"
        "proxima" -> "Pr\u00f3xima"
        "gracia" -> "En gracia"
        "cobrado" -> "Cobrado"
        else -> ""
    }

    /**
     * Resultado de visita ya legible (llega como código; un código desconocido se
     * devuelve tal cual). null-safe.
     */
    fun resultadoVisita(r: String?): String = when (r) {
        "visitado" -> "lo atendi\u00f3"
        "promesa" -> "prometi\u00f3 pagar"
        "se_nego" -> "se neg\u00f3 a pagar"
        "no_encontrado" -> "no lo encontr\u00f3"
        "reclamo" -> "hizo un reclamo"
        // Null and empty both become empty text; unknown codes pass through unchanged.
        null, "" -> ""
        else -> r
    }

    /**
     * Estado único de una fila de la ruta: "cobrado" primero, luego un abono de hoy,
     * que manda sobre la visita, y por último la visita.
     */
    fun estadoVisita(v: VisitaRuta): String = when {
        // Order matters: a collected installment wins over a payment today, and a payment wins
        // over a recorded visit, so each row shows exactly one state.
        v.urgencia == "cobrado" -> "Cobrado"
        // Amounts at or below 0.004 count as zero, so rounding residue under half a cent never
        // reads as a payment.
        v.cobradoHoyUsd > 0.004 -> "Abon\u00f3 ${usd(v.cobradoHoyUsd)}"
        v.visitaHoy != null -> "Visitado \u00b7 ${resultadoVisita(v.visitaHoy!!.resultado)}"
        else -> "Por visitar"
    }

    /** Marca de fila: ya pasó por cobrado/abono/visita hoy. */
    fun visitado(v: VisitaRuta): Boolean =
        v.urgencia == "cobrado" || v.cobradoHoyUsd > 0.004 || v.visitaHoy != null

    /** Etiqueta de una visita asignada desde Mi ruta. */
    fun etiquetaAsignada(v: VisitaRuta, paraElAsesor: Boolean = true): String? {
        // Only an explicit true marks the visit as assigned; null counts as not assigned.
        if (v.asignadaPorSupervisor != true) return null
        // Any value other than "socio", null included, is shown as the supervisor.
        val quien = if (v.asignadaPor == "socio") "el socio" else if (paraElAsesor) "tu supervisor" else "el supervisor"
        // A blank note is dropped, leaving only the base label.
        val razon = v.asignacionNota?.trim()?.takeIf { it.isNotEmpty() }
        val base = "Asignada por $quien"
        return if (razon != null) "$base \u00b7 $razon" else base
    }

    /** Detalle corto de una fila al elegir clientes (atraso o vencimiento, y monto). */
    fun detalleCliente(c: ClienteParaRuta): String {
        // Null or non-positive overdue days fall through to the due date, then to "no pending
        // installment".
        val atraso = (c.diasVencido ?: 0).let {
            when {
                it > 0 -> if (it == 1) "1 d\u00eda de mora" else "$it d\u00edas de mora"
                c.vence != null -> "vence ${HistorialLogica.diaLargo(c.vence)}"
                else -> "sin cuota pendiente"
            }
        }
        // A null amount is omitted from the joined text rather than shown as empty.
        val monto = c.montoUsd?.let(::usd)
        return listOfNotNull(atraso, monto).joinToString(" \u00b7 ")
    }

    // ── Selección + VALIDACIÓN (previa al POST) ─────────────────────────────────

    /** Alterna un cliente en la selección (preservando el orden tocado). */
    fun alternar(seleccion: List<String>, id: String): List<String> =
        if (id in seleccion) seleccion - id else seleccion + id

    /** Posición (1-based) de un cliente en la selección, o null si no está. */
    fun posicion(seleccion: List<String>, id: String): Int? =
        seleccion.indexOf(id).takeIf { it >= 0 }?.plus(1)

    /**
     * Valida la asignación antes de enviarla. Devuelve el mensaje a mostrar, o null si
     * puede enviarse.
     *  · al menos un cliente.
     *  · las ya asignadas más las elegidas no rebasan el máximo del día (si hay uno).
     *  · la nota ≤ 300 caracteres.
     */
    fun validarRuta(
        elegidos: Int,
        yaAsignadas: Int,
        max: Int?,
        nota: String?,
    ): String? {
        if (elegidos <= 0) return "Elige al menos un cliente."
        // A null or non-positive max means the day has no cap. Example: max 5, 3 already assigned,
        // 4 chosen gives 7 after, so the message asks to remove 2 clients.
        if (max != null && max > 0) {
            val despues = elegidos + yaAsignadas
            if (despues > max) {
                val sobran = despues - max
                return "Ese d\u00eda admite $max visitas asignadas y ya tiene $yaAsignadas: " +
                    "quita ${if (sobran == 1) "1 cliente." else "$sobran clientes."}"
            }
        }
        // Length is measured after trimming, so surrounding spaces don't count toward the limit.
        if ((nota?.trim()?.length ?: 0) > NOTA_MAX) return "La nota es muy larga (máximo 300 letras)."
        return null
    }

    /** La nota opcional recortada; vacía = ausente (null). */
    fun notaParaEnviar(texto: String?): String? = texto?.trim()?.takeIf { it.isNotEmpty() }

    /** El motivo recortado tiene entre el mínimo (al menos 1) y [NOTA_MAX] caracteres. */
    fun motivoValido(motivo: String?, minimo: Int?): Boolean {
        val n = motivo?.trim()?.length ?: 0
        // A minimum below 1 is raised to 1, so a blank reason is never valid. Example: minimo 0
        // accepts 1..300 trimmed characters.
        val min = maxOf(1, minimo ?: 1)
        return n in min..NOTA_MAX
    }

    // ── Días elegibles y propagación ─────────────────────────────────────────────

    /**
     * Los días en que se pueden agendar visitas (hoy + N hacia adelante, N entre 0 y 31).
     * null o fecha inválida ⇒ vacío.
     */
    fun diasElegibles(hoy: String?, maxAdelante: Int?): List<String> {
        val fechaHoy = try {
            // Only the first 10 characters (yyyy-MM-dd) are parsed, so a full timestamp also
            // works; null returns an empty list.
            LocalDate.parse(hoy?.take(10) ?: return emptyList())
        } catch (e: Exception) {
            return emptyList()
        }
        // Example: 2 gives today plus two days (3 dates); a negative value gives only today; 40 is
        // capped at 31, giving 32 dates.
        val max = (maxAdelante ?: 0).coerceIn(0, 31)
        return (0..max).map { fechaHoy.plusDays(it.toLong()).toString() }
    }

    /**
     * Etiqueta larga de un día: "Hoy" / "Mañana" cuando aplica; el resto con
     * [HistorialLogica.diaLargo]. null/en blanco ⇒ "Hoy".
     */
    fun etiquetaDia(fecha: String?, hoy: String?): String {
        if (fecha.isNullOrBlank()) return "Hoy"
        return try {
            val d = LocalDate.parse(fecha.take(10))
            // A null hoy disables "Hoy"/"Mañana"; an unparseable hoy throws and falls to the
            // catch.
            val fechaHoy = hoy?.let { LocalDate.parse(it.take(10)) }
            when {
                fechaHoy != null && d == fechaHoy -> "Hoy"
                fechaHoy != null && d == fechaHoy.plusDays(1) -> "Mañana"
                else -> HistorialLogica.diaLargo(fecha)
            }
        } catch (e: Exception) {
            HistorialLogica.diaLargo(fecha)
        }
    }

    /**
     * Frase de la propagación, a partir de los contadores recibidos: "Se sumó 1 visita a
     * su ruta de mañana (2 ya estaban)." — "Se sumaron N…" si se agregaron varias.
     */
    fun mensajeGuardado(r: ResultadoAsignarRuta, hoy: String?): String {
        // Lowercased so the label fits mid-sentence; the checks on "hoy" and "mañana" below depend
        // on this.
        val cuando = etiquetaDia(r.fecha, hoy).replaceFirstChar {
            it.lowercase(Locale.ROOT)
        }
        val sumadas = r.asignadas ?: 0
        val yaTenia = r.yaEstaban ?: 0
        val cuanto = when {
            sumadas == 0 -> "No se sumó ninguna visita"
            sumadas == 1 -> "Se sumó 1 visita a su ruta"
            else -> "Se sumaron $sumadas visitas a su ruta"
        }
        // Relative days take "de", other dates take "del". Example: 1 added, 2 already there,
        // tomorrow gives "Se sumó 1 visita a su ruta de mañana (2 ya estaban)."
        val para = if (cuando == "hoy" || cuando == "mañana") " de $cuando" else " del $cuando"
        val extra = if (yaTenia > 0) " (${if (yaTenia == 1) "1 ya estaba" else "$yaTenia ya estaban"})." else "."
        return "$cuanto$para$extra"
    }

    /**
     * A null list counts as 0; only an exact "vigente" status is counted.
     */
    fun vigentes(a: List<AsignacionRuta>?): Int = (a ?: emptyList()).count { it.estado == "vigente" }

    /** Máximo de caracteres de la nota de asignación y del motivo. */
    const val NOTA_MAX = 300
}
