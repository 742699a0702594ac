/*
 * Shows supervisors a read-only view of offline cash collections the server did not register,
 * grouped by advisor, and below them a list of collections still awaiting a server decision. It
 * also provides an entry card that shows a one-line summary of the same data. The screen keeps its
 * loading flag, error and last data in remembered state, and a LaunchedEffect fills that state
 * from ApiClient. The effect runs again when the reload counter or the reconnection value changes.
 * The lists and groups are derived again on every recomposition. The entry card does its own
 * separate fetch and ignores failures.
 */
package com.bravirel.agent.ui.supervisor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CajaSupervisorLogica
import com.bravirel.agent.data.CobroSinConexionFila
import com.bravirel.agent.data.CortesLogica
import com.bravirel.agent.data.EfectivoPorJustificarEquipo
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.ui.caja.EncabezadoConAtras
import com.bravirel.agent.ui.caja.MensajeError
import com.bravirel.agent.ui.comun.rememberReconexiones
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextMuted

/**
 * Efectivo por justificar: cobros sin conexión que el servidor no registró, agrupados por
 * asesor. Es solo informativa, sin acción de cierre.
 */
@Composable
fun EfectivoPorJustificarScreen(apiClient: ApiClient, onBack: () -> Unit) {
    // System back goes to the same onBack callback the header's back arrow uses.
    BackHandler(onBack = onBack)
    // Read only as an effect key, so any change in this value starts a new fetch.
    val reconexiones = rememberReconexiones()

    // Nothing reads this value except the effect key. Incrementing it from the header's refresh or
    // the error's retry restarts the fetch.
    var recargas by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This state survives reloads, and a failed fetch leaves it untouched. A failed refresh
    // therefore keeps the old list on screen with the error banner above it.
    var datos by remember { mutableStateOf<EfectivoPorJustificarEquipo?>(null) }

    // A change to either key cancels the running effect and launches a new one.
    LaunchedEffect(recargas, reconexiones) {
        cargando = true
        // Clearing the error matters for retries after a first failed load. With datos still null,
        // the spinner branch needs both cargando true and error null.
        error = null
        apiClient.fetchEfectivoPorJustificar()
            .onSuccess { datos = it }
            .onFailure { error = it.message ?: "No se pudo ver el efectivo por justificar" }
        // Runs after either outcome, so the loading state ends on success and on failure alike.
        cargando = false
    }

    // orEmpty treats a null result and a null list the same as an empty list, so the branches
    // below only need to check emptiness.
    val porJustificar = datos?.porJustificar.orEmpty()
    val porRevisar = datos?.porRevisar.orEmpty()
    // Groups are rebuilt from porJustificar on each recomposition. Each group carries its own
    // rows, display name and total.
    val grupos = CajaSupervisorLogica.agruparPorAsesor(porJustificar)

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The trailing lambda is the header's refresh action, and it simply bumps the reload
        // counter.
        EncabezadoConAtras("Efectivo por justificar", onBack, "Cobros sin conexión que el servidor no registró") { recargas++ }
        Spacer(Modifier.height(8.dp))
        // The banner sits above whichever branch follows. When nothing has loaded yet, it is the
        // only content shown.
        error?.let { MensajeError(it) { recargas++ } }

        when {
            // The spinner appears only when nothing has been shown yet and there is no error. A
            // reload while data exists keeps the list visible instead. If the first load fails, no
            // branch matches and only the error banner remains.
            cargando && datos == null && error == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = zionCyan)
                        Spacer(Modifier.height(10.dp))
                        Text("Cargando…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
            }
            // Any successful load, even one with both lists empty, reaches this branch.
            datos != null -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    item { Explicacion() }

                    // An empty porJustificar shows the reassurance card, but the review section
                    // below can still appear.
                    if (porJustificar.isEmpty()) {
                        item {
                            TarjetaInformativa(
                                icono = Icons.Default.Verified,
                                colorAcento = zionCyan,
                                titulo = "Sin cobros por justificar",
                                cuerpo = "Ningún asesor tiene efectivo pendiente de registrar. Cuando un cobro no llegue al servidor, lo verás aquí.",
                            )
                        }
                    } else {
                        // Each group adds a header item followed by its rows. The "g-", "f-" and
                        // "r-" prefixes keep header, row and review keys in separate namespaces.
                        // The LazyColumn requires keys to be unique. When an id is missing, the
                        // key falls back to the advisor name or the row's hashCode.
                        grupos.forEach { asesor ->
                            item(key = "g-${asesor.agentId ?: asesor.nombre}") { CabeceraAsesor(asesor) }
                            // rechazado = true gives the red border, the "not registered" wording
                            // and the rejection time.
                            items(asesor.filas, key = { "f-${it.id ?: it.hashCode()}" }) { fila ->
                                FilaCobro(fila, rechazado = true)
                            }
                        }
                    }

                    // The review section has no placeholder and is left out entirely when its list
                    // is empty.
                    if (porRevisar.isNotEmpty()) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.HourglassTop, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Solo para revisar, el servidor todavía no se ha decidido",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Review rows are not grouped, so FilaCobro shows each row's advisor
                        // inline.
                        items(porRevisar, key = { "r-${it.id ?: it.hashCode()}" }) { fila ->
                            FilaCobro(fila, rechazado = false)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Amber card placed as the first list item to explain the screen. It is internal rather than
 * private, so other files in the module can use it too.
 */
@Composable
internal fun Explicacion() {
    TarjetaInformativa(
        icono = Icons.Default.Info,
        colorAcento = zionAmber,
        titulo = "¿Qué es esto?",
        cuerpo = "Son cobros en efectivo que un asesor hizo sin señal. El cliente ya pagó, pero el servidor no pudo ponerlo en su crédito. Habla con el asesor y avisa al socio para resolverlo: la app todavía no permite cerrar estos casos, solo mostrarlos.",
    )
}

/**
 * Group header showing the advisor name, a singular or plural count of the group's rows, and the
 * group's total. The total is already a string and is drawn as given.
 */
@Composable
private fun CabeceraAsesor(asesor: CajaSupervisorLogica.GrupoAsesor) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Person, null, modifier = Modifier.size(20.dp), tint = zionCyan)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(asesor.nombre, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onBackground)
            Text(
                HistorialLogica.plural(asesor.filas.size, "cobro sin registrar", "cobros sin registrar"),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(asesor.total, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = zionAmber)
    }
}

/** Tarjeta de aviso: icono y título en el color de acento, y el cuerpo debajo. */
@Composable
private fun TarjetaInformativa(icono: ImageVector, colorAcento: Color, titulo: String, cuerpo: String) {
    // The accent colour is applied at 10% alpha for the fill and 40% for the border, with the icon
    // at full strength.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colorAcento.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, colorAcento.copy(alpha = 0.4f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icono, null, modifier = Modifier.size(24.dp), tint = colorAcento)
                Spacer(Modifier.width(10.dp))
                Text(titulo, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(
                cuerpo, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onBackground,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Una fila por cobro. [rechazado] distingue los cobros que el servidor no registró de los que
 * solo quedan para revisar.
 */
@Composable
private fun FilaCobro(fila: CobroSinConexionFila, rechazado: Boolean) {
    // Red marks rows the server rejected, and amber marks rows still under review. The same colour
    // is used for the border and the reason text.
    val color = if (rechazado) zionRed else zionAmber
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, color.copy(alpha = 0.45f)),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = fila.cliente?.takeIf { it.isNotBlank() } ?: "Cliente",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The advisor name is left out on rejected rows because they already sit under
                    // that advisor's header. A forma that HistorialLogica maps to "—" is dropped.
                    // For example, a rejected row with cuota 3 and such a forma produces "Cuota
                    // 3".
                    val lineaQuien = listOfNotNull(
                        fila.asesor?.takeIf { it.isNotBlank() && !rechazado },
                        fila.cuota?.let { "Cuota $it" },
                        fila.forma.let { HistorialLogica.forma(it).takeIf { f -> f != "—" } },
                    ).joinToString(" · ")
                    // When every part is null, the line is not drawn at all rather than drawn as
                    // an empty Text.
                    if (lineaQuien.isNotBlank()) {
                        Text(lineaQuien, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The amount and currency are formatted together by CajaSupervisorLogica.monto.
                Text(
                    CajaSupervisorLogica.monto(fila.monto, fila.moneda),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }

            Spacer(Modifier.height(6.dp))
            // The prefix depends on the row kind, and the reason text itself comes from
            // CajaSupervisorLogica.motivo.
            Text(
                text = (if (rechazado) "Por qué no se registró: " else "Por qué se revisa: ") + CajaSupervisorLogica.motivo(fila),
                fontSize = 13.sp,
                color = color,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
            )

            // The rejection time is shown only on rejected rows. sinTerminar == true treats a null
            // value as false. Unlike lineaQuien, this Text is drawn even when the joined string is
            // empty.
            val linea = listOfNotNull(
                CortesLogica.fechaHoraLocal(fila.cobradoAt).takeIf { it.isNotBlank() }?.let { "Cobrado $it" },
                CortesLogica.fechaHoraLocal(fila.rechazadoAt).takeIf { rechazado && it.isNotBlank() }?.let { "Rechazado $it" },
                if (fila.sinTerminar == true) "Lleva mucho sin terminar de enviarse" else null,
                fila.referencia?.takeIf { it.isNotBlank() }?.let { "Ref. $it" },
            ).joinToString(" · ")
            Text(linea, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 16.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * Tarjeta de acceso a la pantalla. Solo aparece cuando hay un resumen que mostrar; si la carga
 * falla, no se muestra nada.
 */
@Composable
fun TarjetaEfectivoPorJustificar(apiClient: ApiClient, recarga: Int = 0, onAbrir: () -> Unit) {
    // This state is separate from the screen's state, so the card and the screen each fetch on
    // their own.
    val datos = remember { mutableStateOf<EfectivoPorJustificarEquipo?>(null) }
    // The effect is keyed on recarga, so the caller refreshes the card by passing a new value.
    // Failures are ignored and keep the previous data.
    LaunchedEffect(recarga) {
        apiClient.fetchEfectivoPorJustificar().onSuccess { datos.value = it }
    }
    // The early return makes the card render nothing whenever resumenPorJustificar returns null
    // for the current value. That value stays null until a fetch succeeds.
    val resumen = CajaSupervisorLogica.resumenPorJustificar(datos.value) ?: return

    // The whole card surface is clickable and calls onAbrir.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onAbrir),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, zionRed.copy(alpha = 0.6f)),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, modifier = Modifier.size(24.dp), tint = zionRed)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Efectivo por justificar", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface)
                Text(resumen, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 16.sp)
            }
            Icon(Icons.Default.ChevronRight, null, tint = zionTextMuted)
        }
    }
}
