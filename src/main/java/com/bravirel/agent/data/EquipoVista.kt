package com.bravirel.agent.data

import java.text.Normalizer

/**
 * Reglas de presentación de la pantalla "Mi Equipo" — funciones PURAS, sin Android.
 *
 * Existen para que el comportamiento clave se pruebe SIN abrir la app:
 *  - armar las tarjetas (cruzar cobradores + asesores),
 *  - filtrar y buscar,
 *  - cuántos hay en cada filtro,
 *  - cuándo un dato NO se conoce y qué decir entonces,
 *  - el texto del aviso cuando se lee el último dato bueno.
 */
object EquipoVista {

    /**
     * El número que se muestra para algo pendiente: número, o "Sin dato" si no se conoce.
     * NUNCA un 0 que parezca real.
     */
    fun cuentaPendiente(cuantos: Int?): String = cuantos?.toString() ?: "Sin dato"

    /**
     * Subtítulo del resumen de arriba (la línea entre "Mi Equipo" y las fichas).
     *
     * @param equipoLeido si YA se tienen las fichas (`equipo != null` en el estado).
     * @param hayError si falló la lectura.
     * @param horaDelDato texto ya formateado para "dato de las 2:40 p.m." (nullable).
     */
    fun subtituloEquipo(asesores: Int, equipoLeido: Boolean, hayError: Boolean, horaDelDato: String? = null): String {
        // The error is checked first so that a failed first read is not hidden behind "Leyendo tu
        // equipo…".
        if (!equipoLeido && hayError) return "No se pudo leer tu equipo"
        if (!equipoLeido) return "Leyendo tu equipo…"
        val base = when {
            asesores == 0 -> "Sin asesores asignados"
            asesores == 1 -> "1 asesor a tu cargo"
            else -> "$asesores asesores a tu cargo"
        }
        // The time is added only when a read failed but earlier cards are still shown, so the
        // screen says which time the displayed data is from.
        return if (hayError && horaDelDato != null) "$base · dato de las $horaDelDato" else base
    }

    /** Minúsculas, sin tildes y sin espacios en los extremos, para que "María" encuentre "maria" y "Maria ". */
    fun normalizar(s: String?): String =
        Normalizer.normalize(s.orEmpty(), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase()
            .trim()

    /**
     * Cruza ambas listas por `agentId`. Cada asesor queda con su cobrador si lo tiene; los asesores
     * SIN cobrador siguen saliendo (sin esos datos) para no esconderlos. Los cobradores sin asesor
     * van al final, ordenados por nombre.
     */
    fun armar(cobradores: List<CobradorDelEquipo>, tarjetas: List<TarjetaAsesor>): List<TarjetaEquipo> {
        // If two collectors share an agentId, associateBy keeps the last one.
        val cobradoresPorId = cobradores.associateBy { it.agentId }
        val conParDelCruce = tarjetas.map { a ->
            TarjetaEquipo(
                cobradoresPorId[a.agentId] ?: CobradorDelEquipo(
                    a.agentId, a.nombre, a.telefono, null, null, null,
                    ultimaSenal = null,
                    esDeMiEquipo = a.esDeMiEquipo
                ),
                a
            )
        }
        val idsConAsesor = tarjetas.map { it.agentId }.toSet()
        val soloCobrador = cobradores
            .filter { it.agentId !in idsConAsesor }
            .sortedBy { normalizar(it.nombre) }
            .map { TarjetaEquipo(it, null) }
        // Advisers keep their input order, and collectors without an adviser follow them, sorted
        // by normalized name.
        return conParDelCruce + soloCobrador
    }

    fun filtrar(lista: List<TarjetaEquipo>, filtro: FiltroEquipo, busqueda: String): List<TarjetaEquipo> {
        // A blank or spaces-only search normalizes to "" and so matches every card.
        val buscar = normalizar(busqueda)
        return lista.filter { t ->
            val enFiltro = when (filtro) {
                FiltroEquipo.TODOS -> true
                FiltroEquipo.URGENTES -> t.gravedad == Gravedad.ROJO
                FiltroEquipo.FALTA_ALGO -> t.gravedad == Gravedad.AMBAR
                // A null gravedad means "Al día", the same as in conteos and rotuloEstado.
                FiltroEquipo.AL_DIA -> t.gravedad == null
            }
            // A null zona normalizes to "", which never contains a non-empty search.
            enFiltro && (buscar.isEmpty() ||
                normalizar(t.cobrador.nombre).contains(buscar) ||
                normalizar(t.cobrador.zona).contains(buscar))
        }
    }

    /** Cuántos hay en cada filtro sobre la lista YA armada (antes de aplicar filtro o búsqueda). */
    fun conteos(lista: List<TarjetaEquipo>): Map<FiltroEquipo, Int> = mapOf(
        FiltroEquipo.TODOS to lista.size,
        FiltroEquipo.URGENTES to lista.count { it.gravedad == Gravedad.ROJO },
        FiltroEquipo.FALTA_ALGO to lista.count { it.gravedad == Gravedad.AMBAR },
        FiltroEquipo.AL_DIA to lista.count { it.gravedad == null }
    )

    /** Fracción de la barra de caja ($ en mano / tope), acotada a 0..1. null = tope 0, no mostrar barra. */
    fun fraccionCaja(c: CobradorDelEquipo): Float? =
        if (c.topeCajaUsd > 0) (c.efectivoEnManoUsd / c.topeCajaUsd).coerceIn(0.0, 1.0).toFloat() else null

    /** "Señal ahora mismo" / "Señal " + el texto de hace cuánto / "Sin señal registrada" si no hay texto. */
    fun textoSenal(ultimaSenal: String?, ahoraMs: Long): String {
        val hace = LoQueFalta.textoHace(ultimaSenal, ahoraMs)
        return when {
            hace.isEmpty() -> "Sin señal registrada"
            // This relies on textoHace returning exactly "ahora mismo". An empty result means no
            // signal.
            hace == "ahora mismo" -> "Señal ahora mismo"
            else -> "Señal $hace"
        }
    }

    fun rotuloEstado(g: Gravedad?): String = when (g) {
        null -> "Al día"
        Gravedad.ROJO -> "Urgente"
        Gravedad.AMBAR -> "Falta algo"
    }
}
