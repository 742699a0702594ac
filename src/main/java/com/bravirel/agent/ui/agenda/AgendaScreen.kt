/*
 * Connects the day's agenda screen to ApiClient and a per-user offline copy. AgendaScreen keeps
 * every piece of screen state in remembered MutableStates and passes them into cargar. cargar
 * loads the advisor's pending returns and the agenda for one day, saves a successful agenda as
 * that day's copy, and falls back to the copy when the failure is a network one. A change of day,
 * a reconnection and each finished dialog action (cancel a commitment, create a reminder, receive
 * a return) all reload through these same states. The card composables render one agenda item each
 * according to its tipo.
 */
package com.bravirel.agent.ui.agenda

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ZionAgentApp
import com.bravirel.agent.data.AgendaDia
import com.bravirel.agent.data.AgendaItem
import com.bravirel.agent.data.AgendaLogica
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.CopiaLogica
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.Devolucion
import com.bravirel.agent.data.Montos
import com.bravirel.agent.ui.comun.AvisoDatosGuardados
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.comun.rememberHayInternet
import com.bravirel.agent.ui.comun.rememberReconexiones
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Agenda del día: las devoluciones por recoger, los compromisos de pago y los
 * recordatorios, con su resumen. El supervisor ve la de su equipo. Sin señal
 * muestra la copia guardada de ese día.
 */
@Composable
fun AgendaScreen(apiClient: ApiClient, esSupervisor: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val copia = remember { CopiaSinConexion.de(ctx) }
    // Null when the application is not ZionAgentApp or has no session user. In that case cargar
    // neither saves nor reads the offline copy, because the copy is kept per user.
    val miId = remember { (ctx.applicationContext as? ZionAgentApp)?.sessionManager?.userId }
    val gson = remember { Gson() }
    // Starts at the phone's current date. Changing it through irA re-keys the LaunchedEffect
    // below, which reloads for the new day.
    var fecha by remember { mutableStateOf(LocalDate.now()) }
    // Starts true, so the very first frame shows the loading item instead of an empty list.
    val cargando = remember { mutableStateOf(true) }
    val agenda = remember { mutableStateOf<AgendaDia?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // A successful load sets this to 0 and stamps agendaMs. A fallback to the copy sets this to
    // the copy's time and leaves agendaMs unchanged, so CopiaLogica.horaDeLoQueSeVe gets both
    // times and decides which one the notice shows.
    val agendaGuardadaMs = remember { mutableStateOf(0L) } // hora de la copia que se ve (0 = ninguna)
    val agendaMs = remember { mutableStateOf(0L) }         // hora en que se cargó del servidor
    // Filled only for non-supervisors. If the request fails, the previous list stays as it was.
    val devoluciones = remember { mutableStateOf<List<Devolucion>>(emptyList()) }
    // A non-null value opens the matching dialog, and setting it back to null closes it; recibirA
    // works the same way for returns.
    val anularA = remember { mutableStateOf<AgendaItem?>(null) }
    val recibirA = remember { mutableStateOf<Devolucion?>(null) }
    val nuevoRecordatorio = remember { mutableStateOf(false) }
    // One-shot message. The effect below shows it as a Toast and then clears it.
    val aviso = remember { mutableStateOf<String?>(null) }
    val hayInternet by rememberHayInternet()

    // Defaults to the screen's coroutine scope, so reloads started by reconnection or by a dialog
    // action are not cancelled when the day-change effect restarts. The day-change path passes the
    // effect's own scope instead.
    fun recargar(alcance: CoroutineScope = scope) = cargar(
        alcance, fecha, apiClient, esSupervisor, cargando, agenda, error,
        agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,
    )
    // Otro día: lo del día anterior no se deja en pantalla mientras carga.
    fun irA(dias: Long) { fecha = fecha.plusDays(dias); agenda.value = null }

    // En el alcance del efecto: al cambiar de día, la carga del día anterior se cancela.
    LaunchedEffect(fecha) { recargar(this) }
    val reconexiones = rememberReconexiones()
    // The > 0 check skips the starting value, so this effect does not repeat the load already
    // started by LaunchedEffect(fecha).
    LaunchedEffect(reconexiones) { if (reconexiones > 0) recargar() }
    // Clearing the message re-keys the effect with null, and that second run does nothing.
    LaunchedEffect(aviso.value) {
        aviso.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
        aviso.value = null
    }

    // Layers the list under the floating button, which is aligned to the bottom end corner.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header row with the previous-day arrow, the date, the next-day arrow and a second
            // way to open the new-reminder dialog.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { irA(-1) }) { Icon(Icons.Filled.ChevronLeft, "Día anterior") }
                    // Reads "Hoy" only when fecha equals the phone's date; any other day is
                    // spelled out with Spanish weekday and month names.
                    Text(
                        if (fecha == LocalDate.now()) "Hoy"
                        else fecha.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es"))),
                        modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    IconButton(onClick = { irA(1) }) { Icon(Icons.Filled.ChevronRight, "Día siguiente") }
                    IconButton(onClick = { nuevoRecordatorio.value = true }, content = `lambda-2104789007`)
                }
            }

            // Aviso con la hora de los datos que se están viendo.
            CopiaLogica.horaDeLoQueSeVe(
                agendaGuardadaMs.value.takeIf { it > 0 }, agendaMs.value.takeIf { it > 0 }, hayInternet,
            )?.let { ms -> item { AvisoDatosGuardados(CopiaLogica.aviso("Agenda", ms, System.currentTimeMillis())) } }

            // The returns section goes first and only when there is at least one return;
            // supervisors never have any, because cargar does not fetch them.
            if (devoluciones.value.isNotEmpty()) {
                item(content = `lambda-967680710`)
                // Keyed by id so each row keeps its state when the list changes. remember(d)
                // builds a new action only when that return changes.
                items(devoluciones.value, key = { it.id }) { d ->
                    TarjetaDevolucion(d, remember(d) { RecibirDevolucionAction(d, recibirA) })
                }
            }

            // Read once, so the null checks below and the later use all see the same value within
            // this composition.
            val a = agenda.value
            // The loading item shows only when nothing is on screen yet. Reloading the same day
            // keeps the old agenda visible, while irA clears it so a new day shows the loading
            // item.
            if (a == null && cargando.value) item(content = `lambda-907307389`)
            // Shown independently of the agenda. A failed reload with no usable copy leaves the
            // earlier agenda in place and adds the message above it.
            error.value?.let { item { Text(it, color = ZionRed, fontSize = 13.sp) } }
            if (a != null) {
                item {
                    val r = a.resumen
                    // Two lines: first the counts of commitments, kept, overdue and reminders,
                    // then promised against collected in USD.
                    Text(
                        "${r.compromisos} compromisos · ${r.cumplidos} cumplidos · ${r.vencidos} vencidos · " +
                            "${r.recordatorios} recordatorios\nPrometido ${Montos.usd(r.prometidoUsd)} · " +
                            "cobrado ${Montos.usd(r.cobradoUsd)}",
                        color = ZionTextSecondary, fontSize = 12.sp,
                    )
                }
                if (a.items.isEmpty()) item(content = `lambda-1406768985`)
                // LazyColumn keys must be unique. Joining tipo and id keeps a commitment and a
                // reminder that share an id from colliding.
                items(a.items, key = { it.tipo + it.id }) { item ->
                    if (item.tipo == "compromiso") {
                        // Only tipo "compromiso" gets this card with call and cancel actions; any
                        // other tipo is drawn as a reminder.
                        TarjetaCompromiso(
                            item, esSupervisor,
                            remember(ctx) { LlamarTelefono(ctx) },
                            remember(item) { AnularAgendaItemAction(item, anularA) },
                        )
                    } else {
                        // Only advisors can tick reminders. A supervisor sees instead whose
                        // reminder it is (see TarjetaRecordatorio).
                        TarjetaRecordatorio(
                            item, !esSupervisor,
                            remember(scope, apiClient, item, fecha, copia, gson, esSupervisor) {
                                // Rebuilt when the item, day, client, copy or role changes. The
                                // MutableStates are not keys because the same remembered objects
                                // are passed on every recomposition.
                                MarcarRecordatorioAction(
                                    scope, apiClient, item, fecha, esSupervisor, cargando,
                                    agenda, error, agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,
                                )
                            },
                        )
                    }
                }
            }
        }
        // Opens the same new-reminder dialog as the header button.
        ExtendedFloatingActionButton(
            onClick = { nuevoRecordatorio.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = ZionCyan,
            content = `lambda--1194932327`,
        )
    }

    // motivo is remembered per commitment, so opening the dialog for another commitment starts
    // with an empty reason. Typed input is cut to 200 characters.
    anularA.value?.let { c ->
        var motivo by remember(c) { mutableStateOf("") }
        ZionAlertDialog(
            onDismissRequest = { anularA.value = null },
            title = `lambda-818002739`,
            text = { OutlinedTextField(motivo, { motivo = it.take(200) }, label = `lambda-49185348`, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Launched in the screen's scope, not the dialog's. It receives the dialog
                        // state, the notice state and every load state together with the day and
                        // role, so it works with the same state that cargar fills.
                        anularCompromisoYRecargar(
                            apiClient, c, motivo, anularA, aviso, scope, fecha, esSupervisor, cargando,
                            agenda, error, agendaGuardadaMs, agendaMs, copia, miId, gson, devoluciones,
                        )
                    }
                }, content = `lambda--193606111`)
            },
            dismissButton = { TextButton(onClick = { anularA.value = null }, content = `lambda--716985169`) },
        )
    }

    // texto and hora are remembered inside this branch, so both reset each time the dialog opens
    // again.
    if (nuevoRecordatorio.value) {
        var texto by remember { mutableStateOf("") }
        // Defaults to the next hour, kept within 8..19. At 21:40 the hour is 22, which becomes 19;
        // at 6:10 it is 7, which becomes 8.
        var hora by remember { mutableIntStateOf((LocalTime.now().hour + 1).coerceIn(8, 19)) }
        ZionAlertDialog(
            onDismissRequest = { nuevoRecordatorio.value = false },
            title = `lambda-737727863`,
            text = {
                Column {
                    // The reminder text is cut to 200 characters as it is typed.
                    OutlinedTextField(
                        texto, { texto = it.take(200) }, label = `lambda--1122097210`,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // A la hora elegida del día que se está viendo.
                    (8..19).chunked(6).forEach { fila ->
                        Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // (8..19) holds 12 hours, so chunked(6) gives two rows: 8–13 and
                            // 14–19. Each chip has weight 1f, so the chips in a row share its
                            // width equally.
                            fila.forEach { h -> Chip(hora12(h), seleccionado = hora == h, modifier = Modifier.weight(1f)) { hora = h } }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val cuando = ZonedDateTime.of(fecha, LocalTime.of(hora, 0), ZoneId.systemDefault())
                            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        scope.launch {
                            // cuando is built from the day being viewed, not today, and the chosen
                            // hour at minute zero in the phone's zone, then formatted with its
                            // offset (hour 15 in a UTC−5 zone ends in T15:00:00-05:00). The text
                            // is trimmed before it is sent.
                            crearRecordatorioYRecargar(
                                apiClient, cuando, texto.trim(), nuevoRecordatorio, aviso, scope, fecha,
                                esSupervisor, cargando, agenda, error, agendaGuardadaMs, agendaMs, copia,
                                miId, gson, devoluciones,
                            )
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                    content = `lambda-2126783945`,
                )
            },
            dismissButton = { TextButton(onClick = { nuevoRecordatorio.value = false }, content = `lambda--1322457477`) },
        )
    }

    // When the return is received, the dialog closes, its message goes to the Toast effect and the
    // screen reloads in its own scope.
    recibirA.value?.let { d ->
        DevolucionDialog(d, apiClient, onCerrar = { recibirA.value = null }) { mensaje ->
            recibirA.value = null
            aviso.value = mensaje
            recargar()
        }
    }
}

/**
 * Carga la agenda del día y, para el asesor, sus devoluciones por recoger.
 * Lo cargado queda como copia del día; sin señal se muestra esa copia.
 */
internal fun cargar(
    scope: CoroutineScope, fecha: LocalDate, client: ApiClient, esSupervisor: Boolean,
    cargando: MutableState<Boolean>, agenda: MutableState<AgendaDia?>, error: MutableState<String?>,
    agendaGuardadaMs: MutableState<Long>, agendaMs: MutableState<Long>, copia: CopiaSinConexion,
    miId: String?, gson: Gson, devoluciones: MutableState<List<Devolucion>>,
) {
    // When the scope is the day-change effect, moving to another day cancels this coroutine, so an
    // older day's result cannot overwrite the newer one. A cancelled run also skips the final
    // cargando reset, but the next load sets cargando to true again anyway.
    scope.launch {
        cargando.value = true
        // LocalDate.toString gives the ISO yyyy-MM-dd form, and the same string is used as the
        // request day and as the copy's key.
        val dia = fecha.toString()
        // Las devoluciones las recoge el asesor en campo; van antes que la agenda, también en la lista.
        if (!esSupervisor) client.fetchMisDevoluciones().onSuccess { devoluciones.value = it.pendientes }
        // Runs only after the returns request has finished, because both calls are made in
        // sequence inside the same coroutine.
        client.fetchAgenda(dia, null)
            .onSuccess { a ->
                agenda.value = a; error.value = null
                // A copy time of 0 marks the data as freshly loaded from the server, and agendaMs
                // records when that load happened.
                agendaGuardadaMs.value = 0L; agendaMs.value = System.currentTimeMillis()
                // Saved on the IO dispatcher, and only when there is a user id, because the copy
                // is stored per user and day.
                if (miId != null) withContext(Dispatchers.IO) { guardarAgenda(copia, miId, gson, a, dia) }
            }
            .onFailure { e ->
                val red = CobrosLogica.esFalloDeRed(e)
                // The copy is read only when the failure is a network one. Any other failure shows
                // its message instead of older saved data.
                val guardada = if (red && miId != null) withContext(Dispatchers.IO) { leerAgenda(copia, miId, dia) } else null
                // Una copia que no se puede leer cuenta como ninguna.
                val deCopia = guardada?.let { runCatching { gson.fromJson(it.json, AgendaDia::class.java) }.getOrNull() }
                if (guardada != null && deCopia != null) {
                    // agendaMs is not touched here, so it keeps the time of the last live load, if
                    // there was one.
                    agenda.value = deCopia; agendaGuardadaMs.value = guardada.guardadaMs; error.value = null
                } else {
                    // A network failure with no usable copy shows CopiaLogica.SIN_COPIA. Other
                    // failures show the exception's message, or a default text when it has none.
                    error.value = if (red) CopiaLogica.SIN_COPIA else e.message ?: "No se pudo cargar la agenda"
                }
            }
        // Runs after both the success and the failure branch. A cancelled run never reaches it.
        cargando.value = false
    }
}

/** Compromiso de pago firmado: a quién, cuánto y a qué hora; se puede llamar o anular. */
@Composable
fun TarjetaCompromiso(item: AgendaItem, esSupervisor: Boolean, onLlamar: (String) -> Unit, onAnular: () -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time is drawn in amber and left blank when the item has none.
                Text(item.hora.orEmpty(), Modifier.weight(1f), color = ZionAmber, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                // The status label comes from estado together with pagadoUsd, so the same estado
                // can read differently depending on how much was paid.
                Text(AgendaLogica.etiquetaEstado(item.estado, item.pagadoUsd), color = ZionTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(item.cliente.orEmpty(), color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(Montos.usd(item.montoUsd), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // El supervisor ve la agenda del equipo: de quién es cada compromiso.
            if (esSupervisor) item.cobrador?.let { Text(it, color = ZionCyan, fontSize = 12.sp) }
            (item.anuladoMotivo ?: item.nota)?.let { Text(it, color = ZionTextSecondary, fontSize = 12.sp) }
            // The call button appears only for a non-blank phone number, and the cancel button
            // only while estado is exactly "pendiente".
            Row {
                item.telefono?.takeIf { it.isNotBlank() }?.let { tel ->
                    TextButton(onClick = { onLlamar(tel) }, content = `lambda--1552766938`)
                }
                if (item.estado == "pendiente") TextButton(onClick = onAnular, content = `lambda--1481914602`)
            }
        }
    }
}

/** Recordatorio: su texto y la casilla de hecho (solo quien lo lleva la marca). */
@Composable
fun TarjetaRecordatorio(item: AgendaItem, puedeMarcar: Boolean, onMarcar: (Boolean) -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Ticked exactly when estado is "hecha". When disabled, the checkbox does not respond
            // to taps, so onMarcar is reached only by someone who can mark.
            Checkbox(checked = item.estado == "hecha", onCheckedChange = onMarcar, enabled = puedeMarcar)
            Column(Modifier.weight(1f)) {
                Text(item.texto.orEmpty(), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
                // Joins the hour, the client and, only when the viewer cannot mark, the collector,
                // skipping any that are null. For example, hour "10:00", no client and collector X
                // gives "10:00 · X".
                Text(
                    listOfNotNull(item.hora, item.cliente, item.cobrador.takeIf { !puedeMarcar }).joinToString(" · "),
                    color = ZionTextSecondary, fontSize = 12.sp,
                )
            }
        }
    }
}
