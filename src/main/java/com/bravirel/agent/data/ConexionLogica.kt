package com.bravirel.agent.data

import java.time.Instant
import java.time.ZoneId

/** Las reglas del aviso de conexión y de los cobros guardados que esperan señal. */
object ConexionLogica {

    /** Hay internet cuando la red lo ofrece y el sistema ya lo comprobó. */
    fun hayInternet(internet: Boolean, validada: Boolean): Boolean = internet && validada

    /**
     * El texto del aviso de arriba, o null si no hay nada que avisar. [servidorAlcanzable] no
     * cambia el texto: MainActivity lo llena con !esSupervision, no con una prueba del servidor.
     */
    fun aviso(
        hayInternet: Boolean,
        recuperada: Boolean,
        miosPendientes: Int,
        enviando: Boolean,
        recienEnviados: Int,
        rebotados: Int,
        servidorAlcanzable: Boolean,
    ): String? {
        val guardados = CobrosLogica.cuentaTexto(miosPendientes, "cobro guardado", "cobros guardados")
        return when {
            !hayInternet && miosPendientes > 0 -> "Sin conexión · $guardados en este teléfono: se envían al volver la señal"
            !hayInternet -> "Sin conexión · los cobros se guardan en este teléfono"
            enviando -> "Enviando $guardados…"
            rebotados > 0 -> CobrosLogica.cuentaTexto(rebotados, "cobro no fue aceptado", "cobros no fueron aceptados") + ": revísalos en Caja"
            recienEnviados > 0 -> CobrosLogica.cuentaTexto(recienEnviados, "cobro enviado", "cobros enviados") + " ✓"
            miosPendientes > 0 -> "$guardados sin enviar"
            recuperada -> "Conexión recuperada"
            else -> null
        }
    }

    /** Ámbar mientras algo espera o falló; verde cuando ya se envió o volvió la señal. */
    fun avisoEnAmbar(
        hayInternet: Boolean,
        miosPendientes: Int,
        enviando: Boolean,
        recienEnviados: Int,
        rebotados: Int,
    ): Boolean = !hayInternet || rebotados > 0 || (miosPendientes > 0 && !enviando && recienEnviados == 0)

    /** La hora del teléfono de un instante en ms: "dd/MM HH:mm". */
    fun horaLocal(ms: Long): String =
        java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm")
            .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
}
