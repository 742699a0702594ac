package com.bravirel.agent.data

import java.time.Instant
import java.time.ZoneId

/**
 * Texto y reglas del botón "Sin conexión". Aquí vive la parte que vale la pena
 * probar; el resto es pegar los pedazos en la pantalla.
 */
object CopiaLogica {
    const val SIN_COPIA =
        "Todavía no hay datos guardados en este teléfono. Se cargan solos cuando vuelva la señal."

    /** Horas durante las que el botón de enviar cobros ajenos queda escondido
     *  después de saber que al servidor le falta la función. */
    const val HORAS_SIN_BOTON_SI_FALTA_FUNCION = 6L

    /** El aviso completo que acompaña a una copia: cuándo se guardó y que se
     *  actualiza sola al volver la señal. */
    fun aviso(nombre: String, guardadaMs: Long, ahoraMs: Long, zona: ZoneId = ZoneId.systemDefault()): String =
        cuando(nombre, guardadaMs, ahoraMs, zona) + " · sin conexión; se actualiza sola al volver la señal"

    /** Cuándo se guardó la copia: solo la hora si es de hoy; si no, día/mes y
     *  hora. */
    fun cuando(nombre: String, guardadaMs: Long, ahoraMs: Long, zona: ZoneId = ZoneId.systemDefault()): String {
        val copia = Instant.ofEpochMilli(guardadaMs).atZone(zona)
        // Both instants are converted in the same zone. A copy saved at 23:30 and read at 00:10
        // falls on another date, so it shows day/month.
        val hoy = Instant.ofEpochMilli(ahoraMs).atZone(zona).toLocalDate()
        // Locale.US keeps ASCII digits whatever the phone's language. For 9 h 5 min this gives
        // "9:05", with the minutes always two digits.
        val hora = String.format(java.util.Locale.US, "%d:%02d", copia.hour, copia.minute)
        // Spanish uses "la" only for one o'clock. The hour is 0–23, so 1:05 gives "de la 1:05" but
        // 13:05 gives "de las 13:05".
        return if (copia.toLocalDate() == hoy) "${nombre} de ${if (copia.hour == 1) "la" else "las"} $hora"
        else "${nombre} del ${copia.dayOfMonth}/${String.format(java.util.Locale.US, "%02d", copia.monthValue)} $hora"
    }

    /** Si la copia se guardó el mismo día que ahora, en la zona dada. */
    fun esDeHoy(guardadaMs: Long, ahoraMs: Long, zona: ZoneId = ZoneId.systemDefault()): Boolean {
        val copia = Instant.ofEpochMilli(guardadaMs).atZone(zona).toLocalDate()
        val hoy = Instant.ofEpochMilli(ahoraMs).atZone(zona).toLocalDate()
        return copia == hoy
    }

    /** Cuotas con al menos un cobro propio que todavía está en la cola sin
     *  enviar. */
    fun cuotasConCobroPendiente(items: List<CobroEnCola>, miId: String?): Set<String> {
        // Without an id, no queued item can match the owner, so the result is empty rather than
        // every pending quota.
        if (miId.isNullOrBlank()) return emptySet()
        return items
            .filter { it.dueno == miId && CobrosLogica.estaSinEnviar(it) }
            .mapNotNull { it.cuotaId?.takeIf(String::isNotBlank) }
            .toSet()
    }

    /**
     * Cobros guardados en este teléfono que pertenecen a OTRA cuenta y
     * todavía no se enviaron.
     */
    fun cobrosDeOtraCuenta(items: List<CobroEnCola>, miId: String?): Int {
        // Without an id, nothing is counted as foreign, so an unknown session never reports other
        // accounts' collections.
        if (miId.isNullOrBlank()) return 0
        return items.count { it.dueno != miId && CobrosLogica.estaSinEnviar(it) }
    }

    /** ¿Se le ofrece al SUPERVISOR el botón de enviar los cobros ajenos? Sí si
     *  hay alguno guardado y no se supo en las últimas 6 horas que al servidor
     *  le falta la función. */
    fun mostrarBotonEnviarDeOtraCuenta(
        esSupervisor: Boolean,
        cantidad: Int,
        ausenteHaceMs: Long?,
    ): Boolean = esSupervisor && cantidad > 0 && (ausenteHaceMs == null || ausenteHaceMs !in 0..(HORAS_SIN_BOTON_SI_FALTA_FUNCION * 3600_000L))

    /** Lo que el supervisor lee sobre el botón. */
    fun textoBotonEnviarDeOtraCuenta(cantidad: Int): String =
        if (cantidad == 1) "Enviar el cobro guardado del asesor"
        else "Enviar los $cantidad cobros guardados del asesor"

    /** Lo que el supervisor lee al volver del envío. */
    fun resultadoEnvioSupervisor(r: ResumenEnvioSupervisor): String = when {
        // The first true flag wins, so busy, missing function, expired session and no network hide
        // any counts.
        r.ocupado -> "Ya hay un envío en marcha."
        r.funcionAusente -> "El servidor todavía no permite enviar cobros de otro asesor. Avisa a la oficina."
        r.sesionVencida -> "Vuelve a iniciar sesión para enviarlos."
        r.sinRed -> "Sin conexión: tus cobros siguen guardados."
        // This mixed case must come before the two single-count branches below, or partial sends
        // would read as all-or-nothing.
        r.noAceptados > 0 && r.enviados > 0 ->
            "Se enviaron ${r.enviados}; ${r.noAceptados} no los aceptó el servidor" + (r.motivo?.let { ": $it" } ?: ".")
        r.noAceptados > 0 ->
            "El servidor no aceptó el envío" + (r.motivo?.let { ": $it" } ?: ".") +
                " Los cobros siguen guardados."
        r.enviados > 0 -> "Se enviaron ${r.enviados} cobros del asesor y su caja ya los cuenta."
        else -> "No había nada por enviar."
    }

    /**
     * Zero or negative counts give null, meaning no warning is shown at all.
     */
    fun avisoOtraCuenta(cantidad: Int): String? = when {
        cantidad <= 0 -> null
        cantidad == 1 -> "Hay 1 cobro guardado de otra cuenta en este teléfono. " +
            "No se envía desde esta cuenta: avisa a tu supervisor o a la oficina."
        else -> "Hay $cantidad cobros guardados de otra cuenta en este teléfono. " +
            "No se envían desde esta cuenta: avisa a tu supervisor o a la oficina."
    }

    /**
     * La hora que se le muestra a la persona sobre lo que está viendo.
     *
     * La regla: el dato visible y su fecha tienen que venir del mismo sitio.
     *  - Si hay copia, su hora.
     *  - Sin copia y sin conexión, la hora en que se cargó.
     *  - Sin copia y en línea, ninguna.
     */
    fun horaDeLoQueSeVe(copiaMs: Long?, cargadaMs: Long?, hayInternet: Boolean): Long? =
        if (hayInternet) copiaMs else copiaMs ?: cargadaMs
}
