/*
 * Builds the request from the report id, the amount, an ISO instant made from the date, hour and
 * zone, and the current note. Both outcomes set enviando back to false. Success passes
 * onRegistrado a text with the amount, the lowercase day label relative to ahora's date and the
 * hour in 12-hour form.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.runtime.MutableState
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.ui.agenda.hora12
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Envía el compromiso de pago al backend, y sólo si responde OK
 * muestra la confirmación en pantalla; si falla, deja el mensaje de error.
 */
internal suspend fun registrarCompromiso(
    apiClient: ApiClient,
    c: ReporteConResto,
    m: Double,
    d: LocalDate,
    h: LocalTime,
    zona: ZoneId?,
    nota: MutableState<String>,
    ahora: LocalDateTime,
    enviando: MutableState<Boolean>,
    error: MutableState<String>,
    onRegistrado: (String) -> Unit,
) {
    // zona must be non-null, because the !! throws before any request is sent and the fold that
    // resets enviando is never reached.
    apiClient.registrarCompromisoDePagoReportado(
        c.reporteId,
        m,
        CompromisoDelResto.instanteIso(d, h, zona!!),
        nota.value,
    ).fold(
        onSuccess = {
            enviando.value = false
            onRegistrado(
                "Compromiso registrado: ${VistaPreviaPagoTexto.monto(m)} USD, " +
                    "${MiEquipoLogica.etiquetaDia(d.toString(), ahora.toLocalDate().toString()).lowercase()} " +
                    "a las ${hora12(h.hour)}.",
            )
        },
        onFailure = { e ->
            enviando.value = false
            error.value = e.message ?: "No se pudo registrar el compromiso"
        },
    )
}
