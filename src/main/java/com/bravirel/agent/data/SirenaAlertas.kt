package com.bravirel.agent.data

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/** Reglas de sonido de las alertas. */
object SirenaAlertas {

    const val VENTANA_ANTERIOR_VIGILANTE_MIN = 120

    /**
     * Suena sólo una alerta crítica, sin atender y que no haya sonado. Si hay
     * [ventanaMin] positiva, además debe ser más reciente que esa ventana; si no,
     * se usa [ventanaDeRespaldoMin], y sin ninguna de las dos suena siempre.
     */
    fun debeSonar(
        alerta: AgentAlert,
        ahora: Instant,
        ventanaMin: Int?,
        yaSono: Boolean,
        ventanaDeRespaldoMin: Int? = null
    ): Boolean {
        if (alerta.severity != "critical") return false
        if (yaSono) return false
        if (!sinAtender(alerta)) return false
        // Zero or negative ventanaMin counts as absent, so ventanaDeRespaldoMin is used instead.
        val ventana = ventanaMin?.takeIf { it > 0 }
        if (ventana != null) return esReciente(alerta.createdAt, ahora, ventana)
        // ventanaDeRespaldoMin is not filtered; with 0, only undated or unparsable alerts sound.
        if (ventanaDeRespaldoMin == null) return true
        return esReciente(alerta.createdAt, ahora, ventanaDeRespaldoMin)
    }

    /** Usa `atendida` si viene informada; si no, la alerta sigue pendiente mientras no esté leída. */
    fun sinAtender(alerta: AgentAlert): Boolean {
        val atendida = alerta.atendida
        if (atendida != null) return !atendida
        return !alerta.leida
    }

    /** ¿Se creó hace menos de [limiteMin] minutos? Sin fecha o con fecha ilegible se considera reciente. */
    fun esReciente(creada: String?, ahora: Instant, limiteMin: Int): Boolean {
        if (creada == null) return true
        return try {
            // toMinutes truncates, so with a limit of 120, an age of 119 min 59 s counts as
            // recent. A future date gives a negative duration and also counts as recent.
            Duration.between(OffsetDateTime.parse(creada).toInstant(), ahora).toMinutes() < limiteMin
        } catch (e: Exception) {
            true
        }
    }
}
