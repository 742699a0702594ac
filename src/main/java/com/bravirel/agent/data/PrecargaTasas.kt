package com.bravirel.agent.data

/**
 * Precarga de TASAS: pide y recuerda la tasa de cada moneda.
 *
 * Para pedir se usa una CUOTA DE COBRO como referencia (la primera que no este vacia).
 *
 * La logica vive en funciones PURAS; [precargar] solo las emplea como un orquestador delgado
 * sobre la funcion de pedido + el store.
 */
object PrecargaTasas {

    // Cada cuantos ms se reconsulta la tasa de una moneda (30 min).
    const val INTERVALO_MS = 30 * 60_000L

    /** Monedas que toca reconsultar: deduplicadas, sin USD ni vacias, y solo las que no se vieron
     *  hace menos de [INTERVALO_MS] (segun [haceMs]: moneda -> ms o null). */
    fun monedasAPedir(
        monedas: List<String>,
        haceMs: (String) -> Long?
    ): List<String> =
        monedas.map { it.trim().uppercase() }
            .filter { it.isNotEmpty() && it != "USD" }
            .distinct()
            .filter { m -> val h = haceMs(m); h == null || h < 0 || h >= INTERVALO_MS }

    /** Primera cuota no vacia; null si no hay ninguna. */
    fun cuotaParaPreguntar(cuotas: List<String>): String? =
        cuotas.firstOrNull { it.isNotBlank() }

    /**
     * Pide y recuerda las tasas de [monedas] usando la primera de [cuotas]. Devuelve las que quedaron
     * frescas. Best-effort: un fallo deja la moneda sin refrescar, aunque ya queda marcada como
     * consultada.
     */
    suspend fun precargar(
        monedas: List<String>,
        cuotas: List<String>,
        cola: ColaCobros,
        pedir: suspend (String, String) -> Result<TasaCobroResult>
    ): List<String> {
        // With no non-blank quota, nothing gets marked and the result is empty.
        val cuota = cuotaParaPreguntar(cuotas) ?: return emptyList()
        val refrescadas = mutableListOf<String>()
        // A null or negative age from the queue counts as stale, so that currency is requested
        // again.
        for (ext in monedasAPedir(monedas) { cola.tasaConsultadaHaceMs(it) }) {
            // Marcar ANTES de pedir: aunque falle la red, no martillar en el mismo ciclo.
            cola.marcarTasaConsultada(ext)
            // A failed request or a null result skips this currency, but it stays marked, so it
            // waits a full INTERVALO_MS before being retried.
            val r = pedir(cuota, ext).getOrElse { null } ?: continue
            // Only an available, positive rate is stored, so zero or unavailable leaves the
            // earlier saved rate in place.
            if (r.available && r.efectiva > 0.0) { cola.guardarTasaVista(ext, r.efectiva); refrescadas.add(ext) }
        }
        return refrescadas
    }
}
