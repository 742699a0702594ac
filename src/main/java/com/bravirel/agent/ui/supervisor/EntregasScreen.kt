/*
 * Shows a supervisor's team cash desk: cash deliveries to confirm, cuts to close, asesores who owe
 * a cut, pending Z requests, surpluses to clear up and discrepancies. All list data lives in
 * remembered MutableStates that recargarEntregas fills. The lists shown are derived from those
 * states on every recomposition. Each row or button opens a dialog by setting that dialog's
 * nullable state, and each dialog action runs in the screen's coroutine scope with the reload
 * callbacks, so the lists can refresh after a change. For a supervisor, "Cerrar mi caja" swaps the
 * whole screen for CierreCajaSupervisorScreen until it calls back.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.CierreCorteLogica
import com.bravirel.agent.data.CorteACiegasLogica
import com.bravirel.agent.data.CortePorCerrar
import com.bravirel.agent.data.CortesLogica
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.EntregaPendiente
import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PuedeTrabajarCierre
import com.bravirel.agent.data.ResultadoEntrega
import com.bravirel.agent.data.SobranteAbierto
import com.bravirel.agent.ui.supervisor.ComposableSingletonsSupervisorScreens as TextosSupervisor
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.launch

/**
 * Caja del equipo: entregas de efectivo por confirmar, cortes por cerrar, asesores que deben su
 * corte, sobrantes por aclarar y discrepancias. [esSupervisor] (solo el rol "supervisor") abre
 * además el cierre de su propia caja.
 */
@Composable
fun EntregasScreen(apiClient: ApiClient, esSupervisor: Boolean) {
    // Used only to hand to the discrepancy rows.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows before the first fetch returns.
    val cargando = remember { mutableStateOf(true) }
    val lista = remember { mutableStateOf<List<EntregaPendiente>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val discrepancias = remember { mutableStateOf<List<Discrepancia>>(emptyList()) }
    val cortes = remember { mutableStateOf<List<AsesorCortes>>(emptyList()) }
    // Each nullable holder from here to resolverEn backs one dialog: non-null opens it with that
    // item, and null closes it.
    val abierta = remember { mutableStateOf<EntregaPendiente?>(null) }
    val resultado = remember { mutableStateOf<ResultadoEntrega?>(null) }
    val cerrarEn = remember { mutableStateOf<Pair<AsesorCortes, CortePorCerrar>?>(null) }
    val forzarA = remember { mutableStateOf<AsesorCortes?>(null) }
    val resolverSobranteEn = remember { mutableStateOf<Pair<AsesorCortes, SobranteAbierto>?>(null) }
    val pedirZ = remember { mutableStateOf(false) }
    val avisoCorte = remember { mutableStateOf<String?>(null) }
    val anotarEn = remember { mutableStateOf<Discrepancia?>(null) }
    val resolverEn = remember { mutableStateOf<Discrepancia?>(null) }
    val avisoDisc = remember { mutableStateOf<String?>(null) }
    // While true, the screen is replaced by the supervisor's own closing screen.
    var miCierre by remember { mutableStateOf(false) }
    var puede by remember { mutableStateOf<PuedeTrabajarCierre?>(null) }

    // The callback form of the reload, for the actions that take plain lambdas.
    val onCargando: (Boolean) -> Unit = { cargando.value = it }
    // These update the same states that the MutableState overload of recargarEntregas writes.
    val onLista: (List<EntregaPendiente>) -> Unit = { lista.value = it }
    val onError: (String?) -> Unit = { error.value = it }
    val onDiscrepancias: (List<Discrepancia>) -> Unit = { discrepancias.value = it }
    val onCortes: (List<AsesorCortes>) -> Unit = { cortes.value = it }

    // Keyed on Unit, so it loads once when the screen enters composition. Because it sits before
    // the early return, coming back from the own closing does not reload the lists.
    LaunchedEffect(Unit) { recargarEntregas(apiClient, cargando, lista, error, discrepancias, cortes) }
    // Back from the own closing, the notice is read again.
    LaunchedEffect(miCierre) {
        // Non-supervisors never fetch this. A failed fetch yields null, which hides the notice.
        if (esSupervisor && !miCierre) puede = apiClient.fetchPuedeTrabajarSupervisor().getOrNull()
    }
    // Returning here skips the list and the dialogs. The states remembered above stay in
    // composition, so nothing is lost while the own closing is open.
    if (miCierre) {
        CierreCajaSupervisorScreen(apiClient) { miCierre = false }
        return
    }

    val entregas = lista.value
    // Flattens each asesor's porCerrar into (asesor, cut) pairs; an asesor with two open cuts
    // gives two rows.
    val porCerrar = cortes.value.flatMap { a -> a.porCerrar.orEmpty().map { a to it } }
    // These four lists are recomputed from the same cortes snapshot on each recomposition, so they
    // always agree with one another.
    val deben = cortes.value.filter { CortesLogica.loResuelveElAsesor(it.estado) }
    val sobrantes = CierreCorteLogica.sobrantesAbiertos(cortes.value)
    val conZ = CierreCorteLogica.conPedidoZ(cortes.value)
    val disc = discrepancias.value

    // Top to bottom: the own closing button, notices, spinner, deliveries, the Z request button
    // with pending Z requests, cuts to close, owed cuts, surpluses and discrepancies.
    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (esSupervisor) item {
            Column {
                puede?.mensaje?.let { Text(it, color = ZionAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = { miCierre = true }) {
                    Icon(Icons.Default.Lock, null, tint = ZionCyan)
                    Spacer(Modifier.width(8.dp))
                    Text("Cerrar mi caja", color = ZionCyan, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Null notices are dropped. A notice equal to the error text is drawn red, and the others
        // are green.
        listOfNotNull(error.value, resultado.value?.mensaje, avisoCorte.value, avisoDisc.value).forEach { aviso ->
            item { Text(aviso, color = if (aviso == error.value) ZionRed else ZionGreen, fontSize = 13.sp) }
        }
        // The spinner shows only while loading with no cuts yet, so later reloads keep the current
        // lists on screen.
        if (cargando.value && cortes.value.isEmpty()) item { CircularProgressIndicator(color = ZionCyan) }

        // Rows are keyed by deliveryId so that each row's state follows its delivery when the list
        // changes. Every row gets a null content type.
        items(
            entregas.size,
            EntregasItemKey({ it.deliveryId }, entregas),
            EntregasContentType(EntregasYSobrantesNullContentType, entregas),
        ) { i -> EntregasPendienteItem(entregas, abierta, resultado, i) }

        // Opening the Z request dialog clears the last cut notice so it cannot be mistaken for the
        // new result.
        item { TextButton(onClick = { pedirZ.value = true; avisoCorte.value = null }, content = TextosSupervisor.textoPedirCorteZAUnAsesor) }
        items(conZ.size) { i -> EntregasCorteCardItem(conZ[i]) }

        if (porCerrar.isNotEmpty()) {
            item(content = TextosSupervisor.textoCortesPorCerrar)
            // The "c-" prefix, like "s-" and "d-" below, keeps keys from different groups apart,
            // because all keys in one LazyColumn must be unique.
            items(porCerrar.size, { "c-" + porCerrar[it].second.corteId }) { i ->
                EntregasCorteClickItem(porCerrar, i, cerrarEn, resultado, avisoCorte)
            }
        }
        if (deben.isNotEmpty()) {
            item(content = TextosSupervisor.textoDebenSuCorte)
            items(deben.size) { i -> with(AsesorCorteItem(deben, forzarA, avisoCorte)) { invoke(i) } }
        }
        if (sobrantes.isNotEmpty()) {
            item(content = TextosSupervisor.textoSobrantesPorAclarar)
            items(
                sobrantes.size,
                SobrantesItemKey({ "s-" + it.second.corteId }, sobrantes),
                SobrantesContentType(EntregasYSobrantesNullContentType, sobrantes),
            ) { i -> EntregasCortesItem(sobrantes, cortes, resolverSobranteEn, avisoCorte, i) }
        }
        if (disc.isNotEmpty()) {
            item(content = TextosSupervisor.textoDiscrepanciasPorGestionar)
            items(
                disc.size,
                DiscrepanciasItemKey({ "d-" + it.id }, disc),
                DiscrepanciasContentType(DiscrepanciasNullContentType, disc),
            ) { i -> EntregasDiscrepanciaItem(disc, context, anotarEn, resolverEn, i) }
        }
    }

    // ── Diálogos ──
    abierta.value?.let { p ->
        var devolviendo by remember(p) { mutableStateOf(false) }
        // Keyed on the delivery, so each one opens in confirm mode with an empty amount and
        // reason.
        var monto by remember(p) { mutableStateOf("") }
        var motivo by remember(p) { mutableStateOf("") }
        // Set before the confirm call and passed to confirmarEntrega as a setter, so confirm stays
        // disabled until that call resets it, which blocks double submission.
        val firmando = remember(p) { mutableStateOf(false) }
        // The confirm button stays disabled while this is null.
        val recibido = CortesLogica.leerMonto(monto)
        AlertDialog(
            onDismissRequest = { abierta.value = null },
            confirmButton = {
                if (devolviendo) {
                    // Returning a delivery needs a non-blank reason.
                    TextButton(
                        enabled = motivo.isNotBlank(),
                        onClick = {
                            scope.launch {
                                rechazarEntrega(apiClient, p, motivo, { resultado.value = it }, { abierta.value = it },
                                    onCargando, onLista, onError, onDiscrepancias, onCortes)
                            }
                        },
                        content = TextosSupervisor.textoDevolver,
                    )
                } else {
                    TextButton(
                        enabled = recibido != null && !firmando.value,
                        onClick = {
                            firmando.value = true
                            scope.launch {
                                // recibido cannot be null here because the button is enabled only
                                // when it is not. The note is sent as an empty string.
                                confirmarEntrega(apiClient, p, recibido!!, "", { resultado.value = it }, { abierta.value = it },
                                    { firmando.value = it }, onCargando, onLista, onError, onDiscrepancias, onCortes)
                            }
                        },
                    ) { Text("Confirmar", color = ZionGreen, fontWeight = FontWeight.Bold) }
                }
            },
            dismissButton = {
                if (devolviendo) TextButton({ devolviendo = false }, content = TextosSupervisor.textoCancelarDevolucion)
                else TextButton({ devolviendo = true }, content = TextosSupervisor.textoDevolver)
            },
            title = { Text("${p.cobrador ?: "Asesor"} · declaró ${Montos.usd(p.declaradoUsd)}") },
            text = {
                if (devolviendo) OutlinedTextField(motivo, { motivo = it }, label = TextosSupervisor.textoMotivo)
                else OutlinedTextField(monto, { monto = it }, label = TextosSupervisor.textoEfectivoRecibidoDeLaEntrega,
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            },
        )
    }

    // Destructures the pair set by EntregasCorteClick into the asesor and the cut.
    cerrarEn.value?.let { (a, c) ->
        var monto by remember(c) { mutableStateOf("") }
        // When the cut does not ask for the cash received, no amount field is shown and confirm is
        // enabled straight away.
        val conEfectivo = CierreCorteLogica.pideRecibido(c)
        val recibido = CortesLogica.leerMonto(monto)
        // The button's text and tone come from the cut and the amount typed, and colorDeTono turns
        // the tone into a color.
        val boton = CierreCorteLogica.botonCierre(c, recibido, conEfectivo)
        AlertDialog(
            onDismissRequest = { cerrarEn.value = null },
            confirmButton = {
                TextButton(
                    enabled = !conEfectivo || recibido != null,
                    onClick = {
                        scope.launch {
                            // The amount is sent only when cash is asked for; otherwise null is
                            // passed even if text was typed earlier.
                            cerrarCorteAccion(apiClient, c, recibido.takeIf { conEfectivo }, "", a, avisoCorte, cerrarEn,
                                cargando, lista, error, discrepancias, cortes)
                        }
                    },
                ) { Text(boton.texto, color = colorDeTono(boton.tono), fontWeight = FontWeight.Bold) }
            },
            title = { Text("Corte ${CortesLogica.tipo(c.tipo)} de ${a.nombre ?: "Asesor"}") },
            text = {
                Column {
                    // With cash, the explanation is shown above the amount field; without cash,
                    // the cut's summary line is shown.
                    Text(if (conEfectivo) CierreCorteLogica.explicacion(c) else CierreCorteLogica.renglon(c), fontSize = 13.sp)
                    if (conEfectivo) {
                        OutlinedTextField(monto, { monto = it }, label = TextosSupervisor.textoEfectivoRecibidoDelCorte,
                            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        // A split detail appears only when detalleReparto returns one for the
                        // amount typed.
                        CierreCorteLogica.detalleReparto(c, recibido)?.let { Text(it, color = ZionAmber, fontSize = 12.sp) }
                    }
                }
            },
        )
    }

    forzarA.value?.let { a ->
        var motivo by remember(a) { mutableStateOf("") }
        // Forcing a cut needs a reason that passes motivoValido with a minimum of 10, which
        // matches the field's label.
        AlertDialog(
            onDismissRequest = { forzarA.value = null },
            confirmButton = {
                TextButton(
                    enabled = MiEquipoLogica.motivoValido(motivo, 10),
                    onClick = {
                        scope.launch {
                            forzarCorte(apiClient, a, motivo, { avisoCorte.value = it }, { forzarA.value = it },
                                onCargando, onLista, onError, onDiscrepancias, onCortes)
                        }
                    },
                    content = TextosSupervisor.textoConfirmarForzarCierre,
                )
            },
            dismissButton = { TextButton({ forzarA.value = null }, content = TextosSupervisor.textoCancelarForzarCierre) },
            title = { Text(a.nombre ?: "Asesor") },
            text = { OutlinedTextField(motivo, { motivo = it }, label = TextosSupervisor.textoMotivoDeDiezLetras) },
        )
    }

    // The dialog's states are remembered inside this branch, so they are dropped when it closes
    // and a reopened dialog starts empty.
    if (pedirZ.value) {
        val motivo = remember { mutableStateOf("") }
        val enviando = remember { mutableStateOf(false) }
        val errorZ = remember { mutableStateOf<String?>(null) }
        var elegido by remember { mutableStateOf<AsesorCortes?>(null) }
        AlertDialog(
            onDismissRequest = { pedirZ.value = false },
            confirmButton = {
                TextButton(
                    enabled = elegido != null && CierreCorteLogica.motivoValido(motivo.value) && !enviando.value,
                    onClick = {
                        enviando.value = true
                        scope.launch {
                            // enviando is set to true before the launch and is passed on along
                            // with errorZ, so the request can report back through them. The
                            // enabled check guarantees that an asesor was chosen.
                            entregasPedirCorteZ(apiClient, elegido!!.agentId!!, motivo, avisoCorte, enviando, pedirZ,
                                cargando, lista, error, discrepancias, cortes, errorZ)
                        }
                    },
                ) { Text("Pedir", color = ZionCyan, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton({ pedirZ.value = false }, content = TextosSupervisor.textoCancelarCorteZ) },
            title = TextosSupervisor.tituloPedirCorteZ,
            text = {
                Column {
                    // Only asesores for whom puedePedirZ holds are offered. The chosen one is
                    // compared by equality with the current cortes entries.
                    cortes.value.filter { CierreCorteLogica.puedePedirZ(it) }.forEach { a ->
                        Opcion(a.nombre ?: "Asesor", elegido == a) { elegido = a }
                    }
                    OutlinedTextField(motivo.value, { motivo.value = it }, label = TextosSupervisor.textoMotivoObligatorio)
                    errorZ.value?.let { Text(it, color = ZionRed, fontSize = 12.sp) }
                }
            },
        )
    }

    resolverSobranteEn.value?.let { (a, s) ->
        var tipo by remember(s) { mutableStateOf<String?>(null) }
        // The note, sending flag and error are keyed on the surplus, so each one opens blank.
        val nota = remember(s) { mutableStateOf("") }
        val enviando = remember(s) { mutableStateOf(false) }
        val errorS = remember(s) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { resolverSobranteEn.value = null },
            confirmButton = {
                TextButton(
                    enabled = CierreCorteLogica.puedeResolver(tipo, nota.value) && !enviando.value,
                    onClick = {
                        enviando.value = true
                        scope.launch {
                            // Gets the note, sending flag and error holders so it can write the
                            // outcome back into this dialog.
                            entregasResolverSobrante(apiClient, s, tipo!!, nota, a, avisoCorte, enviando, resolverSobranteEn,
                                cargando, lista, error, discrepancias, cortes, errorS)
                        }
                    },
                    content = TextosSupervisor.textoResolverSobrante,
                )
            },
            dismissButton = { TextButton({ resolverSobranteEn.value = null }, content = TextosSupervisor.textoCancelarSobrante) },
            title = { Text(a.nombre ?: "Asesor") },
            text = {
                Column {
                    // Shows the surplus summary above the choice of resolution type.
                    Text(CierreCorteLogica.renglonSobrante(s), fontSize = 12.sp)
                    TiposDeResolucion(tipo) { tipo = it }
                    OutlinedTextField(nota.value, { nota.value = it }, label = TextosSupervisor.textoQuePasoObligatorio)
                    errorS.value?.let { Text(it, color = ZionRed, fontSize = 12.sp) }
                }
            },
        )
    }

    // The note and the contacted flag are keyed on the discrepancy, so each opens blank and
    // unchecked.
    anotarEn.value?.let { d ->
        var nota by remember(d) { mutableStateOf("") }
        var contactado by remember(d) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { anotarEn.value = null },
            confirmButton = {
                TextButton(
                    enabled = nota.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // The note is trimmed before sending. On success the server message
                            // becomes the notice, the dialog closes and every list reloads. On
                            // failure the error text is shown and the dialog closes without a
                            // reload.
                            apiClient.seguimientoDiscrepancia(d.id, nota.trim(), contactado)
                                .onSuccess {
                                    avisoDisc.value = it.mensaje
                                    anotarEn.value = null
                                    recargarEntregas(apiClient, cargando, lista, error, discrepancias, cortes)
                                }
                                .onFailure { error.value = it.message; anotarEn.value = null }
                        }
                    },
                    content = TextosSupervisor.textoGuardar,
                )
            },
            dismissButton = { TextButton({ anotarEn.value = null }, content = TextosSupervisor.textoCancelarAnotacion) },
            title = { Text(d.cobrador ?: "Asesor") },
            text = {
                Column {
                    OutlinedTextField(nota, { nota = it }, label = TextosSupervisor.textoQuePasoYQueDijoElAsesor)
                    // The whole row toggles the flag. The checkbox has no handler of its own, so
                    // taps on it go to the row.
                    Row(Modifier.toggleable(contactado) { contactado = it }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(contactado, null)
                        Text("Hablé con el asesor", fontSize = 13.sp)
                    }
                }
            },
        )
    }

    // Kept as MutableState holders because they are passed whole to resolverDiscrepanciaAccion.
    resolverEn.value?.let { d ->
        val tipo = remember(d) { mutableStateOf<String?>(null) }
        val texto = remember(d) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { resolverEn.value = null },
            confirmButton = {
                TextButton(
                    enabled = CierreCorteLogica.puedeResolver(tipo.value, texto.value),
                    onClick = {
                        scope.launch {
                            // Gets the holders for the notice, the open dialog and every list, so
                            // it can report, close and reload.
                            resolverDiscrepanciaAccion(apiClient, d, tipo, texto, avisoDisc, resolverEn,
                                cargando, lista, error, discrepancias, cortes)
                        }
                    },
                    content = TextosSupervisor.textoConfirmarResolucion,
                )
            },
            dismissButton = { TextButton({ resolverEn.value = null }, content = TextosSupervisor.textoCancelarResolucion) },
            title = { Text(d.cobrador ?: "Asesor") },
            text = {
                Column {
                    TiposDeResolucion(tipo.value) { tipo.value = it }
                    OutlinedTextField(texto.value, { texto.value = it }, label = TextosSupervisor.textoComoSeResolvio)
                }
            },
        )
    }
}

/**
 * Recarga los cortes del equipo, las entregas por confirmar y las discrepancias. Una entrega que
 * va dentro de un corte por cerrar se firma al cerrar ese corte, así que no se lista aparte.
 */
internal suspend fun recargarEntregas(
    api: ApiClient,
    onCargando: (Boolean) -> Unit,
    onLista: (List<EntregaPendiente>) -> Unit,
    onError: (String?) -> Unit,
    onDiscrepancias: (List<Discrepancia>) -> Unit,
    onCortes: (List<AsesorCortes>) -> Unit,
) {
    // Loading is raised first and lowered only after all three fetches, which run one after
    // another.
    onCargando(true)
    // Cuts are fetched first because their deliveries decide which pending deliveries are hidden.
    // If this fetch fails, enCortes is empty and every pending delivery is listed.
    val equipo = api.fetchCortesEquipo().onSuccess(onCortes)
    val enCortes = CortesLogica.entregasDeCortes(equipo.getOrNull().orEmpty())
    // A failed fetch leaves the previous list in place, because the setter is called only on
    // success.
    val entregas = api.fetchEntregasPendientes().onSuccess { l -> onLista(l.filter { it.deliveryId !in enCortes }) }
    val disc = api.fetchDiscrepancias().onSuccess(onDiscrepancias)
    // Reports the first failure's message in the order cuts, deliveries, discrepancies. When all
    // succeed it passes null, which clears any earlier error.
    onError(listOf(equipo, entregas, disc).firstNotNullOfOrNull { it.exceptionOrNull()?.message })
    onCargando(false)
}

/**
 * Adapts the MutableState holders to the callback form so the dialogs can pass their states
 * directly.
 */
internal suspend fun recargarEntregas(
    api: ApiClient,
    cargando: MutableState<Boolean>,
    lista: MutableState<List<EntregaPendiente>>,
    error: MutableState<String?>,
    discrepancias: MutableState<List<Discrepancia>>,
    cortes: MutableState<List<AsesorCortes>>,
) = recargarEntregas(api, { cargando.value = it }, { lista.value = it }, { error.value = it },
    { discrepancias.value = it }, { cortes.value = it })

/** Cuerpo de la tarjeta de una entrega declarada por un asesor. */
@Composable
internal fun EntregasPendienteContent(pendiente: EntregaPendiente) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(pendiente.cobrador ?: "Asesor", Modifier.weight(1f), color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(Montos.usd(pendiente.declaradoUsd), color = ZionCyan, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        // " · fuera de hora" is appended only when the delivery was declared outside hours.
        Text(
            "Declaró ${Montos.usd(pendiente.declaradoUsd)} · el sistema dice ${Montos.usd(pendiente.saldoSistemaUsd)}" +
                " · ${CortesLogica.fechaHoraLocal(pendiente.declaradoAt)}" + (if (pendiente.fueraDeHora) " · fuera de hora" else ""),
            color = ZionTextSecondary, fontSize = 12.sp,
        )
        // The asesor's note is shown in quotes only when present.
        pendiente.nota?.let { Text("“$it”", color = ZionTextSecondary, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        Text("Tocar para contar y confirmar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Al tocar un corte por cerrar se abre su diálogo y se limpian los avisos anteriores. */
internal fun EntregasCorteClick(
    cortes: AsesorCortes,
    cerrar: CortePorCerrar,
    cerrarEn: MutableState<Pair<AsesorCortes, CortePorCerrar>?>,
    resultado: MutableState<ResultadoEntrega?>,
    avisoCorte: MutableState<String?>,
): () -> Unit = {
    cerrarEn.value = cortes to cerrar
    resultado.value = null
    avisoCorte.value = null
}

/** Cuerpo de la tarjeta de un asesor que debe su corte, con el botón para forzarlo. */
@Composable
internal fun CorteCardContent(cortes: AsesorCortes, forzarA: MutableState<AsesorCortes?>, avisoCorte: MutableState<String?>) {
    Column(Modifier.padding(14.dp)) {
        Text(cortes.nombre ?: "Asesor", color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Shows the day of the pending cut and the cash the asesor holds.
        Text(
            "Corte del ${CortesLogica.diaCorto(cortes.estado?.diaPendiente)} · en caja ${Montos.usd(cortes.efectivoEnCajaUsd)}",
            color = ZionTextSecondary, fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Remembered per asesor so the button keeps the same click lambda across recompositions.
        OutlinedButton(
            onClick = remember(cortes) { ForzarCorteAction(cortes, forzarA, avisoCorte) },
            contentPadding = PaddingValues(horizontal = 10.dp),
            content = TextosSupervisor.textoForzarCierre,
        )
    }
}

/** Tarjeta de un asesor con un corte Z pedido que aún no envía. */
@Composable
internal fun EntregasCorteContenido(cortes: AsesorCortes) {
    Column(Modifier.padding(14.dp)) {
        Text(cortes.nombre ?: "Asesor", color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The pending-request line appears only when a Z request is waiting.
        cortes.zPedidoPendiente?.let {
            Text(CierreCorteLogica.textoPedidoPendiente(it), color = ZionTextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A bold 12 sp label in the given color.
 */
@Composable
internal fun TextoChipEntregas(texto: String, color: Color) {
    Text(texto, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** Los tipos de resolución de [CierreCorteLogica.TIPOS_RESOLUCION], uno elegido. */
@Composable
private fun TiposDeResolucion(tipo: String?, onTipo: (String) -> Unit) {
    // Each entry is a (key, label) pair. The option whose key equals tipo is marked, and a null
    // tipo marks none.
    CierreCorteLogica.TIPOS_RESOLUCION.forEach { (clave, etiqueta) -> Opcion(etiqueta, tipo == clave) { onTipo(clave) } }
}

@Composable
private fun Opcion(texto: String, elegida: Boolean, onClick: () -> Unit) {
    // The whole row is selectable. The radio button has no handler of its own, so taps go to the
    // row.
    Row(Modifier.selectable(elegida, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(elegida, null)
        Text(texto, fontSize = 13.sp)
    }
}

/**
 * Maps each of the four tones to a theme color; the when has no else, so it must cover every tone.
 */
private fun colorDeTono(t: CorteACiegasLogica.Tono): Color = when (t) {
    CorteACiegasLogica.Tono.CUADRA -> ZionGreen
    CorteACiegasLogica.Tono.SOBRANTE -> ZionAmber
    CorteACiegasLogica.Tono.FALTANTE -> ZionRed
    CorteACiegasLogica.Tono.SIN_DATO -> ZionCyan
}
