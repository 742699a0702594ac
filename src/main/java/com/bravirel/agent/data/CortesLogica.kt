package com.bravirel.agent.data

import java.time.ZoneId

// Lógica pura del módulo Cortes; los composables solo delegan.
object CortesLogica {

    /** "YYYY-MM-DD" → "DD/MM". */
    fun diaCorto(dia: String?): String =
        if (dia != null && dia.length >= 10) "${dia.substring(8, 10)}/${dia.substring(5, 7)}" else "—"

    /** ¿Tiene pendiente? */
    fun estaBloqueado(e: EstadoCorte?): Boolean = e?.bloqueado == true

    /** ¿Puede iniciar su jornada? Usa puede_trabajar si viene; si no, solo lo impide
     *  un freno activo junto con un bloqueo. */
    fun puedeTrabajar(e: EstadoCorte?): Boolean = e?.puedeTrabajar ?: (!(e?.frenoActivo == true) || !estaBloqueado(e))

    /**
     * Aviso del bloqueo + siguiente paso concreto, o null si no hay pendiente.
     */
    fun textoAviso(e: EstadoCorte?): String? {
        if (!estaBloqueado(e)) return null
        // A blank motivo from the backend counts as missing. The fallback text then depends on who
        // resolves the pending corte.
        val motivo = e?.motivo?.takeIf { it.isNotBlank() }
            ?: if (e?.quienResuelve == "supervisor") "Tu corte espera que tu supervisor lo cierre."
               else "Debes hacer tu corte del ${diaCorto(e?.diaPendiente)}."
        // Both endings say collecting is still allowed. puedeTrabajar only decides whether
        // starting the workday is also allowed.
        return if (puedeTrabajar(e)) "$motivo Puedes seguir cobrando."
        else "$motivo Hasta entonces no puedes empezar tu jornada, pero sí cobrar."
    }

    /** ¿Él/ella resuelve su pendiente? false = lo resuelve el supervisor. */
    fun loResuelveElAsesor(e: EstadoCorte?): Boolean =
        estaBloqueado(e) && e?.quienResuelve != "supervisor"

    /** Fecha y hora ISO con offset → "dd/MM HH:mm" en la zona dada. "" si no parsea. */
    fun fechaHoraLocal(iso: String?, zona: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // The text must carry an offset such as "-04:00". Text without one throws and yields
            // "".
            java.time.OffsetDateTime.parse(iso)
                .atZoneSameInstant(zona)
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"))
        } catch (e: Exception) { "" }
    }

    /** Normaliza el tipo que manda el backend: "Z" queda Z, cualquier otro X. */
    fun tipo(t: String?): String = if (t == "Z") "Z" else "X"

    /** Lee un monto escrito por el usuario. */
    fun leerMonto(texto: String): Double? = MontoEscrito.leer(texto)

    /**
     * Diferencia = contado − sistema, redondeado a 2 decimales. null si falta alguno.
     */
    fun diferencia(contado: Double?, sistema: Double?): Double? {
        // A zero amount is valid here. Only a missing one gives null.
        if (contado == null || sistema == null) return null
        // Rounds to cents, so 98.5 counted against 100.237 in the system gives -1.737 × 100 =
        // -173.7, which becomes -174 and then -1.74.
        return Math.round((contado - sistema) * 100.0) / 100.0
    }

    /** entrega_id de cada corte por cerrar del equipo. */
    fun entregasDeCortes(equipo: List<AsesorCortes>): Set<String> =
        equipo.flatMap { it.porCerrar ?: emptyList() }.mapNotNull { it.entregaId }.toSet()

    /** Cobrar nunca se bloquea. */
    fun puedeCobrar(e: EstadoCorte?): Boolean = true
}
