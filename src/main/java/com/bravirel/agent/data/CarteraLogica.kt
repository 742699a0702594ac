package com.bravirel.agent.data

import java.text.Normalizer
import java.time.LocalDate

/**
 * Clasificación y búsqueda de cartera.
 * **en mora ⇔ cuotas_vencidas > 0**.
 *
 * OBJECT puro SIN android.* → testeable en JVM. Los teléfonos se manejan como
 * secuencia de DÍGITOS para que marcar funcione en CUALQUIER formato que haya en
 * la cartera (con o sin +, con espacios, locales, solo 8 dígitos sin indicativo):
 * se quitan separadores y se marca tal cual, SIN inventar indicativo.
 */
object CarteraLogica {

    /** Estado en palabras: semáforo rojo → en mora; si no, según cuotas vencidas y créditos vivos. */
    fun estado(c: CarteraCliente): String = when {
        // Checked first, so a red light reads "En mora" even with zero overdue installments, while
        // estaEnMora and the filters look only at cuotasVencidas.
        c.semaforo == "rojo" -> "En mora"
        c.cuotasVencidas > 0 -> "Con atraso"
        c.prestamosVivos > 0 -> "Al día"
        else -> "Sin crédito vivo"
    }

    /** En mora ⇔ tiene al menos una cuota vencida. */
    fun estaEnMora(c: CarteraCliente): Boolean = c.cuotasVencidas > 0

    fun coincide(c: CarteraCliente, f: FiltroCartera): Boolean = when (f) {
        FiltroCartera.TODOS -> true
        FiltroCartera.EN_MORA -> estaEnMora(c)
        FiltroCartera.AL_DIA -> !estaEnMora(c) && c.prestamosVivos > 0
        FiltroCartera.SIN_CREDITO -> c.prestamosVivos == 0
    }

    /** Conteos por filtro sobre la lista completa (para los chips). */
    fun conteos(lista: List<CarteraCliente>): Map<FiltroCartera, Int> =
        FiltroCartera.values().associateWith { f -> lista.count { coincide(it, f) } }

    /**
     * NFD splits accented letters into base letter plus combining mark, and dropping \p{Mn} leaves
     * the base, so "Peña" and "PENA" both become "pena". A null input becomes "".
     */
    fun normalizar(s: String?): String = Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "").lowercase().trim()

    /**
     * Filtra por categoría + búsqueda. Busca por nombre (sin tildes) o por
     * teléfono comparando SOLO dígitos: funciona con cualquier formato que
     * haya guardado el agente (+503…, 503…, 3xxx… local, con espacios o guiones).
     */
    fun filtrar(lista: List<CarteraCliente>, filtro: FiltroCartera, busqueda: String): List<CarteraCliente> {
        val q = normalizar(busqueda)
        // Digits come from the raw query, so "+503 7" searches "5037".
        val qDigitos = busqueda.filter { it.isDigit() }
        return lista.filter { c ->
            if (!coincide(c, filtro)) return@filter false
            if (q.isEmpty()) return@filter true
            normalizar(c.nombre).contains(q) ||
                (qDigitos.length >= 3 && (c.telefono ?: "").filter { it.isDigit() }.contains(qDigitos))
        }
    }

    /** Línea resumen de cartera para la tarjeta del inicio. */
    fun linea(r: ResumenCartera): String = when {
        r.clientes == 0 -> "Sin clientes asignados"
        r.enMora == 0 -> "${HistorialLogica.plural(r.clientes, "cliente", "clientes")} · ninguno en mora"
        else -> "${HistorialLogica.plural(r.clientes, "cliente", "clientes")} · ${r.enMora} en mora"
    }

    /** Línea de deuda vigente (con vencido si lo hay). */
    fun deuda(c: CarteraCliente): String {
        if (c.prestamosVivos == 0) return "No debe nada"
        var t = "Debe ${Montos.usd(c.saldoUsd)}"
        val vencido = c.vencidoUsd
        // Amounts of 0.004 or less are treated as zero and not shown.
        if (vencido != null && vencido > 0.004) t += " · vencido ${Montos.usd(vencido)}"
        return t
    }

    /** Atraso en palabras, o null si está al día. */
    fun atraso(c: CarteraCliente): String? {
        if (c.cuotasVencidas <= 0) return null
        var t = HistorialLogica.plural(c.cuotasVencidas, "cuota vencida", "cuotas vencidas")
        if (c.diasAtraso > 0) t += " · ${HistorialLogica.plural(c.diasAtraso, "día", "días")}"
        return t
    }

    /**
     * La próxima cuota del cliente — título + valor separados para darle
     * jerarquía en la tarjeta. Sin fecha → null (la tarjeta no inventa
     * "pendiente" donde no hay dato real).
     */
    fun cuotaQueSigue(c: CarteraCliente, hoy: LocalDate = LocalDate.now()): CuotaQueSigue? {
        val f = c.proximaFecha ?: return null
        // Fecha humanizada; si no se puede, la cruda.
        val cuando = HistorialLogica.diaLargo(f).ifBlank { f }
        val monto = c.proximaMontoUsd
        val cuerpo = buildString {
            append(cuando)
            if (monto != null && monto > 0.004) append(" · ").append(Montos.usd(monto))
        }
        // Vencida = fecha ESTRICTAMENTE anterior a hoy.
        val vencida = try {
            // Only the first 10 characters are parsed as an ISO date, so a timestamp suffix is
            // ignored. An unparseable date counts as not overdue.
            LocalDate.parse(f.take(10)).isBefore(hoy)
        } catch (e: Exception) {
            false
        }
        return CuotaQueSigue(
            titulo = if (vencida) "Cuota vencida desde" else "Próxima cuota",
            valor = cuerpo,
            vencida = vencida,
        )
    }

    /** Lo mismo, en una sola línea. */
    fun proxima(c: CarteraCliente, hoy: LocalDate = LocalDate.now()): String? = cuotaQueSigue(c, hoy)?.let {
        if (it.vencida) "${it.titulo} ${it.valor}" else "${it.titulo}: ${it.valor}"
    }

    /** "1 crédito vivo" / "3 créditos vivos (5 en total)". */
    fun creditos(c: CarteraCliente): String {
        var t = HistorialLogica.plural(c.prestamosVivos, "crédito vivo", "créditos vivos")
        val total = c.prestamosTotal
        // The total appears only when it exceeds live loans. For example, 3 live of 5 gives "3
        // créditos vivos (5 en total)".
        if (total != null && total > c.prestamosVivos) t += " ($total en total)"
        return t
    }

    /**
     * Número normalizado para tel: — SOLO dígitos y '+'.
     * Sin heurísticas de código de país: el número se marca TAL CUAL lo guardó
     * el agente, en cualquier formato que sea. Demasiado corto → null (no hay a
     * quién llamar).
     */
    fun numeroParaMarcar(telefono: String?): String? {
        val limpio = telefono?.filter { it.isDigit() || it == '+' } ?: return null
        // "+" is kept but not counted. "+1 234" has 4 digits and returns null.
        if (limpio.count { it.isDigit() } < 5) return null
        return limpio
    }
    /**
     * La "próxima cuota" ya separada en título + valor, lista para pintar
     * con contraste.
     */
    data class CuotaQueSigue(
        val titulo: String,
        val valor: String,
        val vencida: Boolean,
    )
}
