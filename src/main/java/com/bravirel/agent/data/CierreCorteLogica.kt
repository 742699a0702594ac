package com.bravirel.agent.data

import java.time.ZoneId
import kotlin.math.abs

/**
 * Lógica pura del cierre de cortes por parte del líder: separa lo que es de la caja del asesor
 * (se firma y baja su caja) de lo que queda como sobrante anotado a nombre del líder hasta que
 * lo aclare.
 */
object CierreCorteLogica {

    /** Los tipos de resolución que se ofrecen para aclarar un sobrante (clave, etiqueta). */
    val TIPOS_RESOLUCION: List<Pair<String, String>> = listOf(
        "cobro_registrado" to "Era un cobro sin registrar y ya se registró",
        "error_de_conteo" to "Error de conteo",
        "otro" to "Otro",
    )

    /** Reparto de un recibido en (firmado de la caja del asesor, sobrante recibido por el líder). */
    data class Reparto(val firmado: Double?, val sobranteRecibido: Double?)

    /**
     * Either signal is enough: a non-null sobrante amount or the resultado string "sobrante".
     */
    fun tieneSobrante(c: CortePorCerrar): Boolean =
        c.sobrante != null || c.resultado == "sobrante"

    /** Si el cierre pide el efectivo recibido: el asesor entregó, o hay sobrante. */
    fun pideRecibido(c: CortePorCerrar): Boolean = c.entregaId != null || tieneSobrante(c)

    /** Parte el recibido entre la caja del asesor y el sobrante del líder. Con entrega y sobrante,
     * hasta el efectivo del sistema se firma y el resto (redondeado a centavos) es sobrante; con
     * entrega sin sobrante todo se firma; con sobrante sin entrega todo es sobrante. recibido null
     * ⇒ nada. */
    fun reparto(c: CortePorCerrar, recibido: Double?): Reparto =
        when {
            recibido == null -> Reparto(null, null)
            // This combined case must come before the entrega-only and sobrante-only branches.
            // Otherwise, a delivery with a sobrante would be signed in full.
            tieneSobrante(c) && c.entregaId != null -> {
                // If the system cash is null, nothing is signed and everything received counts as
                // sobrante. For example, 120 received against 100 in the system signs 100 and
                // leaves 20.00. If 80 is received, it signs 80 and leaves 0.0.
                val firmado = minOf(recibido, c.efectivoSistemaUsd ?: 0.0)
                Reparto(
                    firmado,
                    Math.round((recibido - firmado) * 100.0) / 100.0,
                )
            }
            c.entregaId != null -> Reparto(recibido, null) // sin sobrante: todo se firma
            tieneSobrante(c) -> Reparto(null, recibido)    // sobrante sin entrega: todo es del líder
            else -> Reparto(null, null)
        }

    /**
     * Diferencia contado − sistema. Preferimos lo que trae el API y caemos al cálculo local con
     * los mismos montos.
     */
    fun diferencia(c: CortePorCerrar): Double? =
        c.diferenciaUsd
            ?: CortesLogica.diferencia(c.efectivoContadoUsd, c.efectivoSistemaUsd)

    /** Tono de la diferencia, con la misma regla que el corte a ciegas. */
    fun tono(c: CortePorCerrar): CorteACiegasLogica.Tono =
        CorteACiegasLogica.tono(c.resultado, diferencia(c))

    /**
     * Renglón con lo contado, lo que dice el sistema y, según el tono, la diferencia.
     */
    fun renglon(c: CortePorCerrar): String {
        val diferencia = diferencia(c)
        val cadena = "Contó ${Montos.usd(c.efectivoContadoUsd)} · el sistema dice " +
            "${Montos.usd(c.efectivoSistemaUsd)}"
        return cadena + when (tono(c)) {
            CorteACiegasLogica.Tono.CUADRA -> " · cuadra"
            CorteACiegasLogica.Tono.SOBRANTE ->
                " · sobran ${Montos.usd(abs(diferencia ?: 0.0))}"
            CorteACiegasLogica.Tono.FALTANTE ->
                " · faltan ${Montos.usd(abs(diferencia ?: 0.0))}"
            CorteACiegasLogica.Tono.SIN_DATO -> ""
        }
    }

    /** Etiqueta + tono del botón de cierre: con efectivo se compara el recibido contra el sistema,
     * si no, se usa la diferencia del corte. */
    data class BotonCierre(val texto: String, val tono: CorteACiegasLogica.Tono)

    fun botonCierre(
        c: CortePorCerrar,
        recibido: Double?,
        conEfectivo: Boolean,
    ): BotonCierre {
        /**
         * With cash, a missing recibido or system amount yields null, giving a plain "Cerrar" with
         * SIN_DATO. It does not fall back to the corte's own diferencia.
         */
        val dif = if (conEfectivo) {
            val sistema = c.efectivoSistemaUsd
            if (recibido != null && sistema != null) {
                // Rounding to cents keeps floating noise such as 100.10 − 100.00 from showing as a
                // fraction of a cent.
                Math.round((recibido - sistema) * 100.0) / 100.0
            } else {
                null
            }
        } else {
            diferencia(c)
        }
        return when {
            dif == null -> BotonCierre("Cerrar", CorteACiegasLogica.Tono.SIN_DATO)
            // Anything under half a cent counts as cuadra, so 0.004 squares and 0.005 does not.
            abs(dif) < 0.005 ->
                BotonCierre("Cuadra · cerrar", CorteACiegasLogica.Tono.CUADRA)
            dif > 0 -> BotonCierre(
                "Cerrar con sobrante de ${Montos.usd(dif)}",
                CorteACiegasLogica.Tono.SOBRANTE,
            )
            else -> BotonCierre(
                "Cerrar con faltante de ${Montos.usd(-dif)}",
                CorteACiegasLogica.Tono.FALTANTE,
            )
        }
    }

    /**
     * Explica qué pasa con lo que se reciba: con sobrante y sin entrega todo es sobrante del
     * líder; con sobrante y entrega, hasta lo del sistema se firma y lo de más es sobrante; en
     * otro caso solo se pide contar el efectivo.
     */
    fun explicacion(c: CortePorCerrar): String {
        val contado = Montos.usd(c.efectivoContadoUsd)
        val sistema = Montos.usd(c.efectivoSistemaUsd)
        return when {
            // Sobrante sin entrega: todo lo recibido queda a nombre del líder.
            tieneSobrante(c) && c.entregaId == null ->
                "Contó $contado y el sistema dice $sistema: todo lo que recibas es sobrante. " +
                    "No entra a la caja del asesor: queda anotado como recibido por ti " +
                    "hasta que aclares de dónde salió. Recibe todo el efectivo y escribe " +
                    "lo que recibiste."
            // Entrega con sobrante: lo del sistema se firma, el resto queda como sobrante.
            tieneSobrante(c) ->
                "Contó $contado y el sistema dice $sistema. Recibe TODO el efectivo y " +
                    "escribe lo que recibiste. Hasta $sistema es lo del sistema: se firma " +
                    "y baja la caja del asesor. Lo de más es sobrante: no entra a su caja, " +
                    "queda anotado como recibido por ti hasta que lo aclares."
            else ->
                "Contó $contado (el sistema dice $sistema). Cuenta el efectivo y escribe " +
                    "lo que recibiste de verdad."
        }
    }

    /**
     * Desglose del recibido según el reparto, solo cuando hay sobrante. null sin recibido o sin
     * sobrante.
     */
    fun detalleReparto(c: CortePorCerrar, recibido: Double?): String? {
        // It returns null unless there is both a recibido and a sobrante. A delivery without a
        // sobrante gets no breakdown.
        if (recibido == null || !tieneSobrante(c)) return null
        val r = reparto(c, recibido)
        // Without an entrega, firmado is null and listOfNotNull drops it, so only the sobrante
        // part is listed.
        val partes = listOfNotNull(
            r.firmado?.let { "se firman ${Montos.usd(it)} de la caja del asesor" },
            "quedan ${Montos.usd(r.sobranteRecibido ?: 0.0)} como sobrante recibido por ti",
        )
        return "Con ${Montos.usd(recibido)}: ${partes.joinToString(" y ")}."
    }

    /** Aviso de éxito de un cierre: quién se cerró y qué se asentó, con los montos del resultado. */
    fun avisoCierre(asesor: String?, tipo: String?, r: ResultadoCorte?): String {
        // Null or blank names fall back to the generic " del asesor".
        val quien = asesor?.takeIf { it.isNotBlank() }?.let { " de $it" } ?: " del asesor"
        val base = "Corte ${CortesLogica.tipo(tipo)}$quien cerrado."
        val sobrante = r?.sobranteRecibidoUsd?.let {
            " Recibiste ${Montos.usd(it)} de sobrante: queda anotado a tu nombre hasta que lo aclares."
        } ?: ""
        val firma = r?.firmadoUsd?.let { " Firmaste ${Montos.usd(it)} de su caja." } ?: ""
        // The signed part is reported before the sobrante. Each part is omitted when its amount is
        // null.
        return base + firma + sobrante
    }

    /**
     * Diferencia del recibido contra lo contado en el corte.
     */
    fun diferenciaContraContado(c: CortePorCerrar, recibido: Double?): Double? =
        CortesLogica.diferencia(recibido, c.efectivoContadoUsd)

    /**
     * ¿La aclaración es enviable? Tipo de la lista y nota no vacía.
     */
    fun puedeResolver(tipo: String?, nota: String): Boolean =
        tipo in TIPOS_RESOLUCION.map { it.first } && nota.isNotBlank()

    /**
     * ¿Este sobrante abierto corresponde a un corte que sigue por cerrar en el equipo? Sin
     * corteId no se puede enlazar y se trata como independiente.
     */
    fun corteSinCerrar(s: SobranteAbierto, equipo: List<AsesorCortes>): Boolean {
        // A sobrante without a corteId can never match a pending corte, so it is treated as
        // standalone.
        if (s.corteId == null) return false
        return equipo.any { (it.porCerrar ?: emptyList()).any { c -> c.corteId == s.corteId } }
    }

    /**
     * Texto de una línea de un sobrante abierto. Si su corte sigue sin cerrar, pide cerrarlo
     * primero en vez de mostrar lo recibido.
     */
    fun renglonSobrante(s: SobranteAbierto, sinCerrar: Boolean = false): String {
        val entrada = when {
            // A pending corte takes precedence over showing what was received, even when
            // recibidoUsd is set.
            sinCerrar -> "cierra primero el corte para aclararlo"
            s.recibidoUsd != null -> "recibiste ${Montos.usd(s.recibidoUsd)}"
            else -> "no quedó efectivo recibido anotado"
        }
        return "Corte ${CortesLogica.tipo(s.tipo)} del ${CortesLogica.diaCorto(s.dia)} · " +
            "sobrante ${Montos.usd(s.declaradoUsd)} · $entrada"
    }

    /**
     * Los sobrantes abiertos del equipo con su asesor; solo los que traen corteId.
     */
    fun sobrantesAbiertos(
        equipo: List<AsesorCortes>,
    ): List<Pair<AsesorCortes, SobranteAbierto>> =
        equipo.flatMap { a ->
            (a.sobrantesAbiertos ?: emptyList())
                .filter { it.corteId != null }
                .map { a to it }
        }

    // ── Corte Z bajo demanda ─────────────────────────────────────────────────────────────────

    /**
     * Se le puede pedir el Z a un asesor si tiene agentId y no hay ya un pedido pendiente.
     */
    fun puedePedirZ(a: AsesorCortes): Boolean =
        a.agentId != null && a.zPedidoPendiente == null

    /** Un motivo vacío o solo espacios no cuenta. */
    fun motivoValido(motivo: String): Boolean = motivo.isNotBlank()

    /**
     * Texto del pedido de corte Z pendiente: quién lo pidió (o, si no viene, "el socio" / "su
     * supervisor" según el rol), cuándo en la zona local y el motivo si lo hay.
     */
    fun textoPedidoPendiente(p: PedidoZ, zona: ZoneId = ZoneId.systemDefault()): String {
        // A blank pedidoPor counts as missing. Any role other than "socio" reads as "su
        // supervisor".
        val quien = p.pedidoPor?.takeIf { it.isNotBlank() }
            ?: if (p.pedidoPorRol == "socio") "el socio" else "su supervisor"
        val cuando = CortesLogica.fechaHoraLocal(p.pedidoAt, zona)
        // An empty formatted time drops " el" entirely instead of leaving a dangling word.
        val cuandoTxt = if (cuando.isBlank()) "" else " el $cuando"
        // The motivo is trimmed, and one that is only whitespace is left out of the text.
        val motivo = p.motivo?.trim()?.takeIf { it.isNotEmpty() }?.let { ": «$it»" }.orEmpty()
        return "Corte Z pedido por $quien$cuandoTxt$motivo. Sale en su próximo corte."
    }

    /** Los asesores del equipo con un pedido de corte Z pendiente. */
    fun conPedidoZ(equipo: List<AsesorCortes>): List<AsesorCortes> =
        equipo.filter { it.zPedidoPendiente != null }
}
