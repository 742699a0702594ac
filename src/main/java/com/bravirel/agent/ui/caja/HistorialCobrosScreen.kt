/*
 * Shows a collector's own payment history: a period chooser, then either the period totals or a
 * notice that replaces them, then the payments grouped by day with one card per payment.
 * HistorialCobrosScreen holds all state. Changing the period or pressing reload re-runs its
 * fetches through ApiClient. The fetched HistorialCobros goes into ResumenHistorial or
 * AvisoTotalesTrasElCorte and then into itemsCobros, which adds day headers and rows to the
 * LazyColumn. Whether totals appear is decided from the collector's current cut via CajaACiegas
 * and passed to both the summary and every day header. Tapping a row that has a payment id stores
 * that id, which opens DetalleCobroDialog over the screen until it is closed.
 */
package com.bravirel.agent.ui.caja

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CajaACiegas
import com.bravirel.agent.data.CobroDia
import com.bravirel.agent.data.CobroHistorial
import com.bravirel.agent.data.HistorialCobros
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.MiCorte
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * "Mi historial" del cobrador: selector de período, totales del período (o un
 * aviso cuando todavía no se pueden mostrar) y la lista de cobros agrupada
 * por día. Cada cobro propio con payment id abre su detalle.
 */
@Composable
fun HistorialCobrosScreen(
    apiClient: ApiClient,
    onBack: () -> Unit,
    // Período con el que abre el selector (0 = Hoy, 1 = 7 días, 2 = 30 días, 3 = Este mes).
    opcionInicial: Int = HistorialLogica.OPCION_SEMANA,
) {
    // Catches the system back gesture so it runs the same onBack as the header arrow, instead of
    // the default back handling.
    BackHandler { onBack() }

    // Selected period, seeded from opcionInicial; remember has no key, so a later change of
    // opcionInicial does not reset it.
    var opcion by remember { mutableIntStateOf(opcionInicial) }

    var historial by remember { mutableStateOf<HistorialCobros?>(null) }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reload counter that only ever increments; each new value is a new key for both
    // LaunchedEffects below, so both run again even when the period is unchanged.
    var recarga by remember { mutableIntStateOf(0) }
    // Cobro abierto en detalle (payment id).
    var detalle by remember { mutableStateOf<String?>(null) }
    // Corte actual del cobrador; decide si se muestran los totales del período.
    var miCorte by remember { mutableStateOf<MiCorte?>(null) }

    // Se carga al entrar y en cada recarga; si falla queda en null.
    LaunchedEffect(recarga) {
        // getOrNull drops the failure, so a failed fetch shows no error message and
        // CajaACiegas.totalesDelHistorial then receives null.
        miCorte = apiClient.fetchMiCorte().getOrNull()
    }

    // Se re-consulta al cambiar el período o al recargar.
    LaunchedEffect(opcion, recarga) {
        // The previous historial is not cleared here, so during a reload the old list stays
        // visible, and the spinner below appears only while historial is still null.
        cargando = true
        error = null
        // rango turns the selected option into the from/to pair sent to the backend, destructured
        // in that order.
        val (desde, hasta) = HistorialLogica.rango(opcion)
        // On success historial is replaced; on failure it keeps its previous value, but the error
        // branch below hides the list; an exception without a message falls back to the fixed
        // text.
        apiClient.fetchMisCobros(desde, hasta)
            .onSuccess { historial = it }
            .onFailure { error = it.message ?: "No se pudo cargar tu historial" }
        // Runs after either outcome, so cargando ends false whether the fetch succeeded or failed.
        cargando = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The refresh action bumps recarga, which refetches both the cut and the payment list.
        EncabezadoConAtras(titulo = "Mi historial de cobros", onBack = onBack, onRecargar = { recarga++ })

        Spacer(modifier = Modifier.height(10.dp))
        SelectorRango(
            seleccion = opcion,
            onChange = { opcion = it },
        )
        Spacer(modifier = Modifier.height(12.dp))

        // With an error set, the pending-payments card and the retry box take the place of the
        // list; Reintentar also bumps recarga, re-running both fetches.
        error?.let { mensaje ->
            CobrosPendientesCard(apiClient)
            MensajeError(mensaje) { recarga++ }
        }
        val h = historial
        // The list takes priority over the spinner: once any history is loaded and no error is
        // set, it shows even while cargando is true.
        if (h != null && error == null) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The pending-payments card is the first list item, so it scrolls together with
                // the payments.
                item { CobrosPendientesCard(apiClient) }
                // Con corte disponible se ven los totales; si no, solo el aviso.
                val conTotales = CajaACiegas.totalesDelHistorial(miCorte)
                // conTotales is read while the list content runs, so when a miCorte result arrives
                // after the history, the card can switch between totals and notice without
                // refetching history.
                item {
                    if (conTotales) {
                        ResumenHistorial(h, miCorte)
                    } else {
                        AvisoTotalesTrasElCorte(h)
                    }
                }
                // The same conTotales flag reaches every day header, so day headers get the same
                // setting as the period card.
                itemsCobros(h, propio = true, onAbrir = { detalle = it }, conTotales = conTotales)
            }
        } else if (cargando) {
            // The spinner appears only while nothing has been loaded yet and no error is set.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ZionCyan)
            }
        }
    }

    // Placed after the Column so the dialog is drawn on top; closing it clears detalle, and a tap
    // on another row replaces the id.
    detalle?.let { pid ->
        DetalleCobroDialog(
            paymentId = pid,
            apiClient = apiClient,
            onCerrar = { detalle = null },
        )
    }
}

/**
 * Header row with a back arrow, a title that can have a subtitle and takes the remaining width,
 * and a refresh button; title and subtitle are each cut to one line, and the subtitle is left out
 * when null or blank.
 */
@Composable
fun EncabezadoConAtras(
    titulo: String,
    onBack: () -> Unit,
    subtitulo: String? = null,
    onRecargar: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ChevronLeft, contentDescription = "Atrás", tint = MaterialTheme.colorScheme.onBackground)
        }
        Column(Modifier.weight(1f)) {
            Text(
                text = titulo,
                color = ZionTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            if (!subtitulo.isNullOrBlank()) {
                Text(
                    text = subtitulo,
                    color = ZionTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
        // The refresh button's icon comes from the shared iconoActualizar composable; the button
        // only forwards taps to onRecargar.
        IconButton(onClick = onRecargar, content = ComposableSingletonsHistorialCobrosScreen.iconoActualizar)
    }
}

/**
 * Chip row for the four periods, scrolling sideways on narrow screens; tapping the chip already
 * selected passes the same value to onChange, which for the screen above writes an equal int and
 * does not restart its LaunchedEffect.
 */
@Composable
fun SelectorRango(seleccion: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((valor, label) in listOf(HistorialLogica.OPCION_HOY to "Hoy", HistorialLogica.OPCION_SEMANA to "7 días", HistorialLogica.OPCION_MES to "30 días", HistorialLogica.OPCION_MES_ACTUAL to "Este mes")) {
            // The selected chip is filled cyan with dark text; the others use card colors with a
            // grey border.
            val sel = valor == seleccion
            Surface(
                modifier = Modifier.clickable { onChange(valor) },
                shape = RoundedCornerShape(20.dp),
                color = if (sel) ZionCyan else ZionCardBg,
                border = BorderStroke(1.dp, if (sel) ZionCyan else ZionCardBorder),
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (sel) ZionDarkBg else ZionTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
fun MensajeError(texto: String, onReintentar: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = ZionRed.copy(alpha = 0.12f),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(texto, color = ZionRed, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            androidx.compose.material3.Button(
                onClick = onReintentar,
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = ZionCyan),
            ) { Text("Reintentar") }
        }
    }
    // This Spacer is emitted after the Surface, into the caller's layout, leaving a 10 dp gap
    // below the error box.
    Spacer(Modifier.height(10.dp))
}

/** Tarjeta de un período: total grande, conteo de cobros y dos valores al pie. */
@Composable
fun TarjetaPeriodo(
    titulo: String,
    cantidad: Int?,
    totalUsd: Double?,
    izqTitulo: String,
    izqValor: String,
    derTitulo: String,
    derValor: String,
    izqColor: Color = MaterialTheme.colorScheme.onBackground,
    derColor: Color = ZionCyan,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(titulo, color = ZionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(6.dp), color = ZionCyan.copy(alpha = 0.15f)) {
                    Text(
                        HistorialLogica.plural(cantidad, "cobro", "cobros"),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = ZionCyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                HistorialLogica.montoGrande(totalUsd),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(14.dp))
            // The left column takes all the width the right one leaves, so a long left value wraps
            // instead of pushing the right value off the card.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(izqTitulo, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Text(izqValor, color = izqColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Column {
                    Text(derTitulo, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Text(derValor, color = derColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun ResumenHistorial(h: HistorialCobros, corte: MiCorte?) {
    // The cash value is formatted first and then handed to CajaACiegas.efectivoDelHistorial
    // together with the cut, which returns the text actually shown; the right value is the
    // formatted total of other payment methods.
    TarjetaPeriodo(
        titulo = "Cobrado en el período",
        cantidad = h.cantidad,
        totalUsd = h.totalUsd,
        izqTitulo = "Efectivo en caja",
        izqValor = CajaACiegas.efectivoDelHistorial(
            corte,
            HistorialLogica.montoGrande(HistorialLogica.efectivoEnCaja(h)),
        ),
        derTitulo = "Otros medios",
        derValor = HistorialLogica.montoGrande(HistorialLogica.otrosMedios(h)),
    )
}

/** Sustituye a los totales del período mientras no se pueden mostrar. */
@Composable
fun AvisoTotalesTrasElCorte(h: HistorialCobros) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            // The count prefers the backend's cantidad and falls back to the number of cobros
            // received, so with cantidad null and 4 cobros received the count is 4.
            Text(
                HistorialLogica.plural(h.cantidad ?: h.cobros.orEmpty().size, "cobro", "cobros") + " en el período",
                color = ZionCyan,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Los totales del período se ven después de tu corte. Aquí tienes cada cobro con su monto y su recibo.",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Lista de cobros agrupada por día, con una cabecera por día tomada de los
 * grupos porDia del backend cuando existen.
 *
 * @param propio se pasa a cada fila para la etiqueta de estado de caja.
 * @param onAbrir si se provee, cada cobro con payment id abre su detalle.
 * @param conTotales si las cabeceras de día muestran el total del día.
 */
fun LazyListScope.itemsCobros(
    h: HistorialCobros,
    propio: Boolean,
    onAbrir: ((String) -> Unit)? = null,
    conTotales: Boolean = true,
) {
    // With no cobros a single empty padded item is added and the function returns, so neither day
    // headers nor the hidden-count notice appear.
    val cobros = h.cobros.orEmpty()
    if (cobros.isEmpty()) {
        item { Box(Modifier.fillMaxWidth().padding(top = 24.dp)) }
        return
    }
    // Day summaries indexed by their dia key; entries without dia are dropped, and when two share
    // a dia, associateBy keeps the later one.
    val diasPorClave = h.porDia.orEmpty().filter { it.dia != null }.associateBy { it.dia!! }
    // groupBy keeps the order in which each day first appears in cobros, and the row order within
    // each day. Cobros without dia share the empty key and form one group. Header keys carry the
    // dia- prefix to keep them apart from row keys, since LazyColumn needs unique keys.
    cobros.groupBy { it.dia ?: "" }.forEach { (dia, grupo) ->
        item(key = "dia-$dia") {
            CabeceraDia(dia, diasPorClave[dia], grupo.size, conTotales)
        }
        // The row key prefers paymentId, then recibo, then the object's hashCode as text, so rows
        // keep their identity across recompositions when those ids are present.
        items(grupo, key = { it.paymentId ?: it.recibo ?: it.hashCode().toString() }) { c ->
            FilaCobro(c, propio, onAbrir)
        }
    }
    // ocultos counts the period's payments not included in cobros; the amber notice is added after
    // the last day only when it is positive.
    val ocultos = HistorialLogica.ocultos(h)
    if (ocultos > 0) {
        item {
            Text(
                "Hay $ocultos cobro(s) más en este período que no se muestran aquí (se ven los más recientes). Acorta el período para verlos.",
                modifier = Modifier.padding(vertical = 8.dp),
                color = ZionAmber,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun CabeceraDia(dia: String, resumen: CobroDia?, n: Int, conTotales: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty dia of the undated group shows as "Sin fecha" whenever diaLargo returns blank
        // text.
        Text(
            HistorialLogica.diaLargo(dia).ifBlank { "Sin fecha" },
            color = ZionTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The count comes from the backend summary when one exists, else from the group size. For
        // example, a day with 3 rows and no porDia entry passes 3 and usd(null). cabeceraDelDia
        // receives conTotales along with both values and returns the header text.
        Text(
            CajaACiegas.cabeceraDelDia(
                resumen?.cantidad ?: n,
                HistorialLogica.usd(resumen?.totalUsd),
                conTotales,
            ),
            color = ZionTextSecondary,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun FilaCobro(
    c: CobroHistorial,
    propio: Boolean,
    onAbrir: ((String) -> Unit)? = null,
) {
    val estado = c.caja?.estado
    // Status color: cerrado is green, en_caja and en_entrega are amber, and any other value or
    // null is grey.
    val colorEstado = when (estado) {
        "cerrado" -> ZionGreen
        "en_caja", "en_entrega" -> ZionAmber
        else -> ZionTextSecondary
    }
    // A row is tappable only when a handler was given and the payment has an id; the same flag
    // controls the "Ver detalle" hint at the bottom.
    val abre = onAbrir != null && c.paymentId != null
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = abre) {
                // Both values are read again inside the click lambda, which provides the non-null
                // values passed to onAbrir.
                val pid = c.paymentId
                if (pid != null && onAbrir != null) onAbrir(pid)
            },
        shape = RoundedCornerShape(12.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(
                        c.cliente ?: "Cliente",
                        color = ZionTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The second line joins receipt, local time and payment method with a dot
                    // separator and skips whichever are null; with recibo and horaLocal present
                    // and forma null, it shows two parts and one separator.
                    val linea2 = listOfNotNull(
                        c.recibo,
                        c.horaLocal,
                        HistorialLogica.forma(c.forma),
                    ).joinToString("  ·  ")
                    Text(linea2, color = ZionTextSecondary, fontSize = 12.sp)
                    // The installments line is shown only when cuotas formats to non-blank text.
                    val cuotas = HistorialLogica.cuotas(c.cuotas)
                    if (cuotas.isNotBlank()) {
                        Text(cuotas, color = ZionTextSecondary, fontSize = 12.sp)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        HistorialLogica.usd(c.montoUsd),
                        color = ZionGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The original amount appears under the USD figure only when a currency other
                    // than USD and an original amount are both present.
                    if (c.moneda != null && c.moneda != "USD" && c.montoOriginal != null) {
                        Text(
                            com.bravirel.agent.data.Montos.conMoneda(c.montoOriginal, c.moneda),
                            color = ZionTextSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            // The label depends on propio as well as on estado; a blank label hides the whole
            // chip, and a shown chip takes its tint from colorEstado.
            val etiqueta = HistorialLogica.estadoCaja(estado, propio)
            if (etiqueta.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = colorEstado.copy(alpha = 0.14f)) {
                    Text(
                        etiqueta,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = colorEstado,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            if (abre) {
                Text(
                    "Ver detalle del cobro ›",
                    modifier = Modifier.padding(top = 6.dp),
                    color = ZionCyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
