/*
 * Builds a supervisor's screen for one collector on the team. It loads that collector's activity
 * for a selectable date range, then shows it in a single lazy list: day-status cards first, then
 * the period summary, and last the per-record detail rows. The range option and a reload counter
 * drive the remote fetch. The same counter is passed down so the child sections reload together.
 * Each detail section adds its own title and rows straight into the caller's LazyListScope. All of
 * those rows are drawn with the shared Fila layout.
 */
package com.bravirel.agent.ui.supervisor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ActividadCobrador
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CierreActividad
import com.bravirel.agent.data.CobradorDelEquipo
import com.bravirel.agent.data.CompromisoActividad
import com.bravirel.agent.data.CortesLogica
import com.bravirel.agent.data.EntregaActividad
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PagoReportadoActividad
import com.bravirel.agent.data.VisitaActividad
import com.bravirel.agent.ui.caja.DetalleCobroDialog
import com.bravirel.agent.ui.caja.EncabezadoConAtras
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.caja.SelectorRango
import com.bravirel.agent.ui.caja.TarjetaPeriodo
import com.bravirel.agent.ui.caja.itemsCobros
import com.bravirel.agent.ui.perfil.ActivosDeUnAsesorSection
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/** Ficha de actividad de un cobrador del equipo: estado del día, resumen del rango y el
 *  detalle operativo (visitas, compromisos, pagos reportados, entregas). Los mismos
 *  selector y tarjeta de período de la caja. */
@Composable
fun ActividadCobradorScreen(
    apiClient: ApiClient,
    cobrador: CobradorDelEquipo,
    onBack: () -> Unit
) {
    // The range option starts at HistorialLogica.OPCION_SEMANA. Any change made through
    // SelectorRango restarts the loading effect below.
    var opcion by remember { mutableIntStateOf(HistorialLogica.OPCION_SEMANA) }
    // Holds the last loaded activity. It is not cleared when a reload starts, so the previous data
    // stays on screen until the new request finishes.
    var actividad by remember { mutableStateOf<ActividadCobrador?>(null) }
    // Starts true so the spinner appears before the first response arrives.
    var cargando by remember { mutableStateOf(true) }
    var mensajeError by remember { mutableStateOf<String?>(null) }
    // Reload counter. The header's reload action and the error's retry action both increment it,
    // which restarts the effect. The child sections also receive it and can use it to refresh
    // themselves.
    var reintentos by remember { mutableIntStateOf(0) }
    // Id of the charge whose detail dialog is open. When it is null, no dialog is shown.
    var detalleCobroId by remember { mutableStateOf<String?>(null) }

    // Estado del día del asesor, con `agentId` como clave para recargar si se abre otro
    // cobrador. No depende del rango; el detalle de la actividad del rango se recarga al
    // cambiar la opción.
    val estadoDelAsesor = remember(cobrador.agentId) { EstadoDelAsesor(apiClient, cobrador.agentId) }

    // Keyed on both the range option and the reload counter. A change to either cancels any
    // request still running and starts a new one.
    LaunchedEffect(opcion, reintentos) {
        // Clears the previous error so a retry can show the list again if the new request
        // succeeds.
        cargando = true; mensajeError = null
        // The two values from HistorialLogica.rango are passed as the from and to bounds of the
        // fetch.
        val (desde, hasta) = HistorialLogica.rango(opcion)
        apiClient.fetchActividadCobrador(cobrador.agentId, desde, hasta)
            .onSuccess { actividad = it }
            .onFailure { mensajeError = it.message ?: "No se pudo cargar la actividad" }
        // Runs after either branch, so the spinner stops on success and on failure alike.
        cargando = false
    }

    // System back invokes the same onBack callback as the header's back arrow.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Encabezado con atrás + título (mismo patrón del historial del propio agente).
        val nombre = cobrador.nombre ?: "Asesor"
        // Fila bajo el título: zona y nivel del asesor. Oculta lo que no vino.
        val zonaNivel = listOfNotNull(cobrador.zona, cobrador.nivel)
            .joinToString(" · ").takeIf { it.isNotBlank() }
        // The title falls back to "Asesor" when the name is null. Zone and level are joined with "
        // · " and the missing one is dropped. For example, zona "Norte" with nivel null gives
        // "Norte". When both are null the empty string becomes null, so no subtitle is passed.
        EncabezadoConAtras(titulo = nombre, onBack = onBack, subtitulo = zonaNivel, onRecargar = { reintentos++ })
        Spacer(Modifier.height(10.dp))

        SelectorRango(seleccion = opcion, onChange = { opcion = it })
        Spacer(Modifier.height(12.dp))

        // The error message is drawn above the content area, and its retry action bumps the same
        // counter as the header's reload.
        mensajeError?.let { MensajeError(it, onReintentar = { reintentos++ }) }

        // A local copy lets the compiler smart-cast the delegated state to non-null inside the
        // branch.
        val act = actividad
        // Data takes priority over the loading flag. During a reload the old list stays visible
        // and the spinner appears only while nothing has been loaded yet. Any error hides the
        // list, even when older data exists.
        if (act != null && mensajeError == null) {
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // --- Estado del día arriba ---
                item { DineroDelAsesorTarjeta(estadoDelAsesor, opcion, reintentos) }
                // These sections receive the agent id and the reload counter rather than the range
                // option, so they are not tied to the selected period.
                item { CarteraDelAsesorSeccion(apiClient, cobrador.agentId, cobrador.nombre, cobrador.clientes, reintentos) }
                item { RutaDelAsesorSeccion(estadoDelAsesor, cobrador.nombre, reintentos) }
                item { ActivosDeUnAsesorSection(apiClient, cobrador.agentId, reintentos) }

                // --- Actividad del período abajo ---
                item { Column { ResumenActividadTarjeta(act) } }
                // The charges block, title and rows together, appears only when the response
                // includes cobrosDetalle. Tapping a row stores its id, which opens
                // DetalleCobroDialog.
                act.cobrosDetalle?.let { cobros ->
                    item {
                        TituloSeccion("Cobros", HistorialLogica.plural(cobros.cantidad, "cobro", "cobros") + " · " + HistorialLogica.usd(cobros.totalUsd))
                    }
                    // Lista de cobros; tocar uno abre su detalle.
                    itemsCobros(cobros, propio = false, onAbrir = { detalleCobroId = it })
                }
                // A null list from the server is passed on as empty. Each section function then
                // returns early and adds neither a title nor rows.
                seccionVisitas(this, act.visitas ?: emptyList())
                seccionCompromisos(this, act.compromisos ?: emptyList())
                seccionPagosReportados(this, act.pagosReportados ?: emptyList())
                seccionEntregas(this, act.entregas ?: emptyList(), act.cierres ?: emptyList())
                // Only an explicit true shows the truncation note. Both null and false skip it.
                if (act.truncado == true) {
                    item {
                        Text(
                            "Actividad muy extensa: el listado del período está recortado.",
                            color = ZionTextSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }
            }
        } else if (cargando) {
            // Reached only when there is no data and no error and a load is still in progress. In
            // any other case the area below the selector stays empty.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ZionCyan)
            }
        }

        // The dialog is composed after the list. Closing it resets the id to null, which removes
        // the dialog.
        detalleCobroId?.let { id ->
            DetalleCobroDialog(paymentId = id, apiClient = apiClient, onCerrar = { detalleCobroId = null })
        }
    }
}

// --- Títulos de sección ---

@Composable
internal fun TituloSeccion(titulo: String, detalle: String? = null) {
    // Places the title on the left and the optional detail text on the right, with space between
    // them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = titulo.uppercase(),
            color = ZionCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
        // A null or blank detail leaves the title alone in the row.
        if (!detalle.isNullOrBlank()) {
            Text(detalle, color = ZionTextSecondary, fontSize = 12.sp)
        }
    }
}

// --- Resumen del período ---

@Composable
private fun ResumenActividadTarjeta(cobrador: ActividadCobrador) {
    // The summary can be null. Every count read from it is then null, and each one is shown as 0
    // below.
    val r = cobrador.resumen
    // Tope siempre visible: el saldo en mano del cobrador puede superarlo; se destaca en
    // ámbar si está por encima.
    val sobreTope = (cobrador.topeCajaUsd ?: 0.0) > 0 &&
        (cobrador.saldoCajaUsd ?: 0.0) > (cobrador.topeCajaUsd ?: 0.0)
    // Builds label and count pairs in display order. The list is shown as rows inside the card
    // that follows TarjetaPeriodo.
    val items = listOf(
        "Visitas" to r?.visitas,
        "Promesas de pago" to r?.promesas,
        "Compromisos creados" to r?.compromisosCreados,
        "Compromisos cumplidos" to r?.compromisosCumplidos,
        "Pagos reportados por sus clientes" to r?.pagosReportados,
        "Entregas de efectivo" to r?.entregas,
        "Cierres de caja" to r?.cierres
    )
    // Passes the period's charges and cash figures, along with the amber or default color for the
    // cash-limit value, to the shared period card.
    TarjetaPeriodo(
        "Cobrado en el período",
        r?.cobros,
        r?.cobradoUsd,
        "Lleva encima",
        HistorialLogica.montoGrande(cobrador.saldoCajaUsd),
        "Tope de caja",
        HistorialLogica.montoGrande(cobrador.topeCajaUsd),
        if (sobreTope) ZionAmber else MaterialTheme.colorScheme.onBackground
    )
    Spacer(Modifier.height(10.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, ZionCardBorder)
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
            // A divider goes before every row except the first, so n rows get n−1 separators.
            items.forEachIndexed { i, (label, valor) ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                    )
                    // A missing count is printed as 0 and never as "null".
                    Text(
                        (valor ?: 0).toString(),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

// --- Estructura compartida das filas de detalle operativo ---

@Composable
private fun Fila(
    titulo: String,
    detalleLinea: String,
    badge: String? = null,
    badgeColor: Color = ZionTextSecondary,
    nota: String? = null
) {
    // Shared row layout for all detail sections: title and detail line on the left, an optional
    // colored badge on the right, and an optional note underneath.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)) {
                    // The title is limited to one line so a long client name cannot push the badge
                    // out of place.
                    Text(titulo, color = ZionTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // When every part of the detail line was dropped, the resulting empty string
                    // hides the line.
                    if (detalleLinea.isNotBlank()) {
                        Text(detalleLinea, color = ZionTextSecondary, fontSize = 12.sp)
                    }
                }
                if (!badge.isNullOrBlank()) {
                    Text(
                        badge,
                        color = badgeColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The note and its spacer appear only when the note has visible text.
            if (!nota.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(nota, color = ZionTextSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** Fecha y hora local de una marca ISO. */
private fun cuando(iso: String?): String = CortesLogica.fechaHoraLocal(iso)

// --- Secciones del detalle operativo ---

private fun seccionVisitas(scope: LazyListScope, visitas: List<VisitaActividad>) {
    // An empty list adds nothing, not even the section title.
    if (visitas.isEmpty()) return
    // The count next to the title comes from the list size, not from the period summary.
    scope.item { TituloSeccion("Visitas", HistorialLogica.plural(visitas.size, "visita", "visitas")) }
    // Clave por visita: visitaId, o el hashCode si no viene.
    scope.items(count = visitas.size, key = { "v-" + (visitas[it].visitaId ?: visitas[it].hashCode()) }) { i ->
        val v = visitas[i]
        // listOfNotNull drops a blank day (turned into null) and a null result. If both are
        // missing, the detail line is empty and Fila hides it.
        val titulo = v.cliente ?: "Cliente"
        val izq = listOfNotNull(
            HistorialLogica.diaLargo(v.fecha).ifBlank { null },
            v.resultado
        ).joinToString(" · ")
        // The amber badge appears only when the visit recorded a promised payment date.
        val der = v.promesaFecha?.let { "Promesa " + HistorialLogica.diaLargo(it) }
        Fila(titulo, izq, der, badgeColor = ZionAmber, nota = v.nota)
    }
}

/**
 * Same structure as the visits section. The status string chooses both the badge text and its
 * color.
 */
private fun seccionCompromisos(scope: LazyListScope, compromisos: List<CompromisoActividad>) {
    if (compromisos.isEmpty()) return
    scope.item { TituloSeccion("Compromisos de pago", HistorialLogica.plural(compromisos.size, "compromiso", "compromisos")) }
    // Each section prefixes its keys ("v-", "c-", "p-", "e-", "k-"), so ids from different
    // sections cannot clash inside the one LazyColumn. A record without an id falls back to its
    // hashCode.
    scope.items(count = compromisos.size, key = { "c-" + (compromisos[it].compromisoId ?: compromisos[it].hashCode()) }) { i ->
        val c = compromisos[i]
        // Matches exact lowercase status strings. Any other value, including null, uses the
        // secondary text color.
        val color = when (c.estado) {
            "cumplido" -> ZionGreen; "anulado", "vencido" -> ZionRed; "pendiente" -> ZionAmber; else -> ZionTextSecondary
        }
        val titulo = c.cliente ?: "Cliente"
        // Amount, due date and signature state are joined with " · ". A null amount string is
        // dropped by listOfNotNull.
        val izq = listOfNotNull(
            HistorialLogica.usd(c.montoUsd),
            "vence " + cuando(c.venceAt),
            if (c.firmado == true) "firmado" else "sin firma"
        ).joinToString(" · ")
        // A cancellation reason takes precedence over the ordinary note. The ordinary note is
        // shown only when no reason is present.
        val nota = c.anuladoMotivo?.let { "Anulado: $it" } ?: c.nota
        Fila(titulo, izq, HistorialLogica.estadoCompromiso(c.estado), badgeColor = color, nota = nota)
    }
}

/**
 * Lists the payments that clients reported, with the badge color chosen by the exact status
 * string.
 */
private fun seccionPagosReportados(scope: LazyListScope, pagos: List<PagoReportadoActividad>) {
    if (pagos.isEmpty()) return
    scope.item {
        TituloSeccion(
            "Pagos reportados por sus clientes",
            HistorialLogica.plural(pagos.size, "reporte", "reportes")
        )
    }
    scope.items(count = pagos.size, key = { "p-" + (pagos[it].reporteId ?: pagos[it].hashCode()) }) { i ->
        val p = pagos[i]
        val color = when (p.estado) {
            "confirmado" -> ZionGreen; "rechazado" -> ZionRed; "pendiente" -> ZionAmber; else -> ZionTextSecondary
        }
        val titulo = p.cliente ?: "Cliente"
        // A null amount is formatted as 0.0 in the reported currency. A blank report time becomes
        // null and is dropped, as is a missing receipt.
        val izq = listOfNotNull(
            Montos.conMoneda(p.monto ?: 0.0, p.moneda),
            HistorialLogica.forma(p.forma),
            cuando(p.reportadoAt).ifBlank { null },
            p.recibo
        ).joinToString(" · ")
        // Only rejected reports that carry a reason get a note line.
        val nota = p.motivoRechazo?.let { "Motivo del rechazo: $it" }
        Fila(titulo, izq, HistorialLogica.estadoPagoReportado(p.estado), badgeColor = color, nota = nota)
    }
}

/**
 * Deliveries and cash closings share one section and one title. All deliveries come first, then
 * all closings.
 */
private fun seccionEntregas(
    scope: LazyListScope,
    entregas: List<EntregaActividad>,
    cierres: List<CierreActividad>
) {
    // The title is shown when either list has entries, so a section with only closings still gets
    // it.
    if (entregas.isEmpty() && cierres.isEmpty()) return
    scope.item { TituloSeccion("Entregas de efectivo y cierres de caja") }
    scope.items(count = entregas.size, key = { "e-" + (entregas[it].deliveryId ?: entregas[it].hashCode()) }) { i ->
        val e = entregas[i]
        val color = when (e.estado) {
            "confirmada" -> ZionGreen; "rechazada" -> ZionRed; "declarada" -> ZionAmber; else -> ZionTextSecondary
        }
        // Only differences whose absolute value is above 0.004 are treated as real. For example,
        // 0.003 is hidden while -0.01 is shown.
        val dif = e.diferenciaUsd?.takeIf { kotlin.math.abs(it) > 0.004 }
        val izq = "Entrega de " + HistorialLogica.usd(e.declaradoUsd)
        // Declaration time, received amount, difference and the out-of-hours flag are joined with
        // " · ". Missing parts are dropped.
        val der = listOfNotNull(
            "declarada " + cuando(e.declaradaAt),
            e.recibidoUsd?.let { "recibido " + HistorialLogica.usd(it) },
            dif?.let { "diferencia " + HistorialLogica.usd(it) },
            if (e.fueraDeHora == true) "fuera de hora" else null
        ).joinToString(" · ")
        // Passed positionally: the text "Entrega de …" becomes the row title, and the supervisor's
        // note goes under it.
        Fila(izq, der, HistorialLogica.estadoEntrega(e.estado), color, e.notaSupervisor)
    }
    scope.items(count = cierres.size, key = { "k-" + (cierres[it].cierreId ?: cierres[it].hashCode()) }) { i ->
        val c = cierres[i]
        // The same 0.004 threshold decides whether the closing counts as having a difference.
        val dif = c.diferenciaUsd?.takeIf { kotlin.math.abs(it) > 0.004 }
        val izq = "Cierre de caja · " + HistorialLogica.usd(c.contadoUsd)
        val der = listOfNotNull(
            cuando(c.cerradoAt).ifBlank { null },
            HistorialLogica.plural(c.cobros, "cobro", "cobros") + " (" + HistorialLogica.usd(c.cobrosUsd) + ")",
            dif?.let { "diferencia " + HistorialLogica.usd(it) }
        ).joinToString(" · ")
        // With a difference above the threshold the badge is an amber "Con diferencia". Otherwise
        // it is a green "Cuadra". Closings never show a note.
        Fila(
            izq,
            der,
            if (dif != null) "Con diferencia" else "Cuadra",
            if (dif != null) ZionAmber else ZionGreen
        )
    }
}
