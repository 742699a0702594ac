package com.bravirel.agent.data

/**
 * Caché en memoria de la última [CarteraAsesor] de un asesor.
 *
 * Vigencia TTL de [vigenciaMs] medida al poner: [vigente] devuelve la cartera
 * solo mientras siga dentro del TTL; [ultima] da la más reciente con su instante,
 * sin juicio de vigencia. No es persistencia: vive lo que vive el proceso.
 * Por dueño: solo se entrega al mismo userId que la puso. [reloj] inyectable
 * para probar el TTL.
 */
class CarteraEnMemoria(
    private val reloj: Reloj = RelojSistema,
    private val vigenciaMs: Long = 2 * 60_000L,
) {
    private var dueno: String? = null
    private var cartera: CarteraAsesor? = null
    private var guardadaMs: Long = 0

    /**
     * Synchronized with the readers, so no reader pairs a new owner with the previous cartera or
     * instant.
     */
    @Synchronized
    fun poner(userId: String?, c: CarteraAsesor) {
        // A null userId stores a cartera that neither reader returns, since both reject null.
        dueno = userId
        // Each put restarts the TTL. With the default 120000 ms, vigente still returns it at
        // 119999 ms and returns null at 120000 ms.
        guardadaMs = reloj.ahoraMs()
        cartera = c
    }

    /** La cartera si sigue viva dentro del TTL y es del mismo dueño. */
    @Synchronized
    fun vigente(userId: String?): CarteraAsesor? =
        if (userId != null && userId == dueno && reloj.ahoraMs() - guardadaMs < vigenciaMs) cartera
        else null

    /** La más reciente con su instante, sin juicio de vigencia. Null si no hay. */
    @Synchronized
    fun ultima(userId: String?): Pair<CarteraAsesor, Long>? =
        if (userId != null && userId == dueno) cartera?.let { it to guardadaMs } else null

    /** No quedan ni cartera ni dueño ni instante. */
    @Synchronized
    fun olvidar() {
        dueno = null
        cartera = null
        guardadaMs = 0
    }

    companion object {
        /** Instancia compartida en todo el proceso. */
        val global = CarteraEnMemoria()
    }
}
