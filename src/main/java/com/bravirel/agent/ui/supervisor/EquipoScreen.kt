/*
 * Shows a supervisor's team as a grid of collector cards and keeps it current. recargar reads the
 * team from ApiClient into shared MutableState holders and loads the missing-items cards only
 * after a successful read. EquipoScreen owns those holders and reruns the read through a
 * LaunchedEffect keyed on the recarga counter. It rebuilds its card list with EquipoVista whenever
 * the team or the cards change. Opening a collector, the items to endorse or the cash to justify
 * replaces the whole grid until that screen closes. A confirmation dialog marks a team alert as
 * attended and hands the same holders to that call.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobradorDelEquipo
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.EquipoVista
import com.bravirel.agent.data.FilaFalta
import com.bravirel.agent.data.FiltroEquipo
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.MiEquipo
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

import kotlinx.coroutines.launch

private val textos = ComposableSingletonsSupervisorScreens

/** A grid item across the whole row. */
private val todo: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

/**
 * Lee el equipo y, con sus cobradores, "lo que falta". Si la lectura falla, el equipo ya leído
 * se queda en pantalla con el error.
 */
internal suspend fun recargar(
    client: ApiClient,
    cargando: MutableState<Boolean>,
    equipo: MutableState<MiEquipo?>,
    error: MutableState<String?>,
    leidoAMs: MutableState<Long?>,
    loQueFalta: MutableState<EstadoLoQueFalta>,
) {
    // The loading flag covers only the team read. It is cleared again before the missing-items
    // load starts, and that load is tracked separately in loQueFalta.
    cargando.value = true
    val leido = client.fetchMiEquipo()
    // On success, the team, a cleared error and the read time are set together, so the subtitle's
    // time matches the team shown. On failure, equipo and leidoAMs keep their earlier values, and
    // the fixed Spanish text is used when the exception carries no message.
    leido.onSuccess { equipo.value = it; error.value = null; leidoAMs.value = System.currentTimeMillis() }
        .onFailure { error.value = it.message ?: "No se pudo leer tu equipo" }
    cargando.value = false
    // A failed read leaves loQueFalta untouched. On success, it is set to Cargando first so the
    // notice shows loading while cargarLoQueFalta suspends, and then it is replaced with the
    // result for the freshly read cobradores.
    leido.onSuccess {
        loQueFalta.value = EstadoLoQueFalta.Cargando
        loQueFalta.value = cargarLoQueFalta(client, it.cobradores)
    }
}

/**
 * "Mi Equipo" del supervisor: una ficha por cobrador con su semáforo, lo cobrado hoy, el efectivo
 * que lleva contra su tope y lo que le falta; filtros, búsqueda, y las entradas a entregas,
 * candados, avales y efectivo por justificar. Tocar una ficha abre el día del cobrador.
 */
@Composable
fun EquipoScreen(
    apiClient: ApiClient,
    onIrAEntregas: () -> Unit,
    onIrACandados: () -> Unit,
    esSupervisor: Boolean,
) {
    // The context is captured here for Llamar.marcar in the card callbacks.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All of this state lives in remember holders of this composable and is declared before the
    // early returns. Because of that, it survives while a sub-screen replaces the grid, and the
    // grid comes back with the same team, filter and search.
    val cargando = remember { mutableStateOf(true) }
    val equipo = remember { mutableStateOf<MiEquipo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val leidoAMs = remember { mutableStateOf<Long?>(null) }
    val loQueFalta = remember { mutableStateOf<EstadoLoQueFalta>(EstadoLoQueFalta.Cargando) }
    val avisoAccion = remember { mutableStateOf<String?>(null) }
    val confirmarAtendida = remember { mutableStateOf<FilaFalta?>(null) }
    val enviandoAtendida = remember { mutableStateOf(false) }
    var filtro by remember { mutableStateOf(FiltroEquipo.TODOS) }
    var busqueda by remember { mutableStateOf("") }
    // Incrementing recarga is how the grid asks for a fresh read. It restarts the LaunchedEffect
    // below, and it is also passed to the endorse and cash cards.
    var recarga by remember { mutableIntStateOf(0) }
    var abierto by remember { mutableStateOf<CobradorDelEquipo?>(null) }
    var porAvalar by remember { mutableStateOf(false) }
    var porJustificar by remember { mutableStateOf(false) }

    // Keyed only on recarga, this effect runs on first composition and again each time the counter
    // changes. A change while the block is still running cancels that coroutine and starts a new
    // one.
    LaunchedEffect(recarga, block = EquipoRecargarAction(apiClient, cargando, equipo, error, leidoAMs, loQueFalta))

    // Sub-screens are checked in a fixed order, and each returns early, so only one of them is
    // composed and the grid is not. If abierto and porAvalar were both set, the collector's day
    // would win.
    abierto?.let { cobrador ->
        ActividadCobradorScreen(apiClient, cobrador) {
            abierto = null
            // Closing the collector's day clears abierto and starts equipoRecargarDesdeTarjeta in
            // the screen's coroutine scope instead of bumping recarga.
            scope.launch { equipoRecargarDesdeTarjeta(apiClient, cargando, equipo, error, leidoAMs, loQueFalta) }
        }
        return
    }
    if (porAvalar) {
        // Leaving the endorse list bumps recarga, so the team and its cards reload. Leaving the
        // cash list below does not.
        PorAvalarScreen(apiClient) { porAvalar = false; recarga++ }
        return
    }
    if (porJustificar) {
        EfectivoPorJustificarScreen(apiClient) { porJustificar = false }
        return
    }

    val mi = equipo.value
    // Any loQueFalta state other than Listo gives an empty list, so the cards carry no
    // missing-items data until that load finishes.
    val tarjetas = (loQueFalta.value as? EstadoLoQueFalta.Listo)?.tarjetas.orEmpty()
    // Keyed on the team and the cards, so typing in the search box or changing the filter does not
    // rebuild the list. filtrar runs on every composition over the remembered list.
    val lista = remember(mi, tarjetas) { EquipoVista.armar(mi?.cobradores.orEmpty(), tarjetas) }
    val filtradas = EquipoVista.filtrar(lista, filtro, busqueda)
    // One reference time for every card, fixed per read.
    val ahora = remember(mi, tarjetas) { System.currentTimeMillis() }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Mi Equipo", color = zionTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // With no team yet, the count passed is 0. The two flags tell subtituloEquipo
                // whether a team is loaded and whether the last read failed.
                Text(
                    EquipoVista.subtituloEquipo(
                        mi?.cobradores?.size ?: 0, mi != null, error.value != null,
                        leidoAMs.value?.let(ConexionLogica::horaLocal),
                    ),
                    color = zionTextSecondary, fontSize = 13.sp,
                )
            }
            IconButton(onClick = { recarga++ }, content = textos.iconoActualizar)
        }
        Spacer(Modifier.height(8.dp))

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 320.dp),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error row comes first and stays alongside whatever team is already shown.
            error.value?.let { e ->
                item(span = todo) {
                    Column {
                        Text(e, color = zionRed, fontSize = 13.sp)
                        TextButton(onClick = { recarga++ }, content = textos.textoReintentar)
                    }
                }
            }
            // avisoAccion is handed only to equipoMarcarAtendida. This close button is what clears
            // it here.
            avisoAccion.value?.let { aviso ->
                item(span = todo) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(aviso, color = zionTextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { avisoAccion.value = null }, content = textos.textoCerrar)
                    }
                }
            }
            if (mi != null) {
                item(span = todo) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both counts are nullable and go to cuentaPendiente as they are.
                        Pendiente("Entregas por confirmar", mi.entregasPorConfirmar, Modifier.weight(1f), onIrAEntregas)
                        Pendiente("Candados por aprobar", mi.candadosPorAprobar, Modifier.weight(1f), onIrACandados)
                    }
                }
            }
            // These three rows appear even before a team is loaded. The cards receive recarga, so
            // each refresh reaches them too.
            item(span = todo) { TarjetaPorAvalar(apiClient, { porAvalar = true }, recarga) }
            item(span = todo) { TarjetaEfectivoPorJustificar(apiClient, recarga) { porJustificar = true } }
            item(span = todo) { AvisoLoQueFalta(loQueFalta.value) }
            when {
                // With no team yet, the loading text shows only while cargando is true. After a
                // failed first read, nothing but the error row fills this spot.
                mi == null -> if (cargando.value) item(span = todo, content = textos.cargandoEquipo)
                mi.cobradores.isEmpty() -> item(span = todo, content = textos.textoTodaviaNoTienesAsesores)
                else -> {
                    // Search and filter appear only when there is at least one collector. conteos
                    // counts over the unfiltered lista, so the numbers on the filters do not
                    // change with the search or the chosen filter.
                    item(span = todo) {
                        Column {
                            OutlinedTextField(
                                value = busqueda,
                                onValueChange = { busqueda = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = textos.textoBuscarAsesorOZona,
                                singleLine = true,
                            )
                            Spacer(Modifier.height(8.dp))
                            FiltrosDelEquipo(EquipoVista.conteos(lista), filtro) { filtro = it }
                        }
                    }
                    // Each card is keyed by agentId, so a card keeps its state when the filter
                    // hides or moves others. Lazy grids require unique keys, so two collectors
                    // sharing an agentId would throw. Every card gets the same ahora.
                    items(
                        filtradas.size,
                        key = { filtradas[it].cobrador.agentId },
                        itemContent = EquipoItemContent(
                            filtradas, ahora,
                            { telefono -> Llamar.marcar(context, telefono) },
                            { fila -> confirmarAtendida.value = fila },
                            { abierto = it.cobrador },
                        ).content,
                    )
                }
            }
        }
    }

    // The dialog is composed only for rows that carry alertaDeEquipoId. For a row without one,
    // nothing is shown here.
    confirmarAtendida.value?.let { fila ->
        val id = fila.alertaDeEquipoId ?: return@let
        // enviandoAtendida is set before the coroutine starts. That disables the button and stops
        // outside taps from dismissing on the same frame, so a second tap cannot launch another
        // send. The body joins title and detail on separate lines and skips whichever is null.
        AlertDialog(
            onDismissRequest = { if (!enviandoAtendida.value) confirmarAtendida.value = null },
            title = textos.textoYaAtendisteEsto,
            text = { Text(listOfNotNull(fila.titulo, fila.detalle).joinToString("\n"), color = zionTextSecondary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        enviandoAtendida.value = true
                        scope.launch {
                            // The call receives the dialog's sending flag and selection along with
                            // every reload holder.
                            equipoMarcarAtendida(
                                apiClient, id, avisoAccion, cargando, equipo, error, leidoAMs, loQueFalta,
                                enviandoAtendida, confirmarAtendida,
                            )
                        }
                    },
                    enabled = !enviandoAtendida.value,
                    content = yaLoAtendiLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmarAtendida.value = null }, content = textos.textoTodaviaNo)
            },
        )
    }
}

/** Un pendiente del equipo con su número (o "Sin dato"); tocarlo lleva a resolverlo. */
@Composable
private fun Pendiente(titulo: String, cuantos: Int?, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries weight(1f), is kept, and clickable is added after it.
    // Both tiles therefore share the row equally, and the whole tile is the touch target.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp), color = zionCardBg, border = BorderStroke(1.dp, zionCardBorder),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(EquipoVista.cuentaPendiente(cuantos), color = zionCyan, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(titulo, color = zionTextSecondary, fontSize = 12.sp)
        }
    }
}
