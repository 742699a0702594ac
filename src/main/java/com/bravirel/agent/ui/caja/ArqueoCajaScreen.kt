/*
 * Shows the advisor's cash screen and runs the cash cut dialog. All screen state lives in
 * remembered MutableState holders that ArqueoCajaScreen passes to loadCaja and DialogoCorte, so
 * both can write results back and trigger recomposition. loadCaja runs on first composition, on
 * the refresh button, on the error retry and whenever the reconnection counter rises; on network
 * failures it falls back to copies stored per user in CopiaSinConexion. CajaACiegas.mostrarSaldo
 * on the loaded cut decides whether the balance is visible. The cut button is enabled only when
 * CobrosLogica.motivoParaNoEnviarCorte gives no reason, and the dialog sends only when
 * CorteACiegasLogica.alPulsar returns Enviar.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CajaACiegas
import com.bravirel.agent.data.CashBalance
import com.bravirel.agent.data.CobroDelDia
import com.bravirel.agent.data.CobrosDelDia
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.CopiaLogica
import com.bravirel.agent.data.CopiaSinConexion
import com.bravirel.agent.data.CorteACiegasLogica
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.MiCorte
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.ParametrosDelAsesor
import com.bravirel.agent.data.ResultadoCorte
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.comun.AvisoDatosGuardados
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.comun.rememberHayInternet
import com.bravirel.agent.ui.comun.rememberReconexiones
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Caja del asesor (pestaña 1): el efectivo a ciegas con el aviso del tope, los
 * cobros de hoy, los cobros guardados sin enviar, el corte y el historial.
 * Sin señal se ve la última copia guardada en el teléfono.
 */
@Composable
fun ArqueoCajaScreen(apiClient: ApiClient, sessionManager: SessionManager) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Created once and shared with loadCaja and the dialog, which hand it to the helpers that save
    // and read the stored copies.
    val copia = remember { CopiaSinConexion.de(context) }
    val gson = remember { Gson() }
    // Serves as the per-user key for stored copies, queue filtering and advisor parameters;
    // orEmpty keeps it non-null.
    val miId = sessionManager.userId.orEmpty()
    val hayInternet by rememberHayInternet()
    val cola = remember { ColaCobros.de(context) }
    val enCola by cola.items.collectAsState()
    // Counts only this user's queued items that CobrosLogica still treats as unsent, so other
    // users' items on the same phone do not block the cut. The count is recomputed each time the
    // queue flow emits.
    val sinEnviar = enCola.count { it.dueno == miId && CobrosLogica.estaSinEnviar(it) }

    // Starts true so the spinner shows on the first frame, before the launched load has set it.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val miCorte = remember { mutableStateOf<MiCorte?>(null) }
    val cashBalance = remember { mutableStateOf<CashBalance?>(null) }
    val cobrosHoy = remember { mutableStateOf<CobrosDelDia?>(null) }
    // Holds the time of the last fresh server balance; it is kept when a later load falls back to
    // a stored copy.
    val ultimoDatoMs = remember { mutableStateOf<Long?>(null) }
    // Holds the save time of the stored copy being shown, or null when the balance is fresh;
    // CopiaLogica.horaDeLoQueSeVe chooses between the two times.
    val cajaGuardadaMs = remember { mutableStateOf<Long?>(null) }

    val showEntregaDialog = remember { mutableStateOf(false) }
    val montoEntrega = remember { mutableStateOf("") }
    val notaCierre = remember { mutableStateOf("") }
    // Set from PedirConfirmacion and re-evaluated on each edit; it drives the confirmation text
    // and the button label.
    val montoConfirmado = remember { mutableStateOf<Double?>(null) }
    // Stays true while the send runs, locking the fields, the buttons and dismissal of the dialog.
    val entregando = remember { mutableStateOf(false) }
    val errorEntrega = remember { mutableStateOf<String?>(null) }
    val resultadoCorte = remember { mutableStateOf<ResultadoCorte?>(null) }
    val verHistorial = remember { mutableStateOf(false) }

    // Captures every state holder, so the first load, the refresh button, the retry and
    // reconnections all reload the same way.
    fun cargar() = loadCaja(coroutineScope, isLoading, errorMessage, apiClient, miCorte, cashBalance, ultimoDatoMs, cajaGuardadaMs, copia, miId, gson, cobrosHoy)

    LaunchedEffect(Unit) { cargar() }
    // Al volver la señal se recarga sola.
    val reconexiones = rememberReconexiones()
    // Keyed on the counter, so each new reconnection reloads; a zero count does nothing and leaves
    // the first load to the effect above.
    LaunchedEffect(reconexiones) { if (reconexiones > 0) cargar() }

    // The history screen replaces the whole caja screen, including the cut dialog. The state stays
    // remembered here and the load effects above stay in composition, so going back shows the same
    // data without reloading.
    if (verHistorial.value) {
        HistorialCobrosScreen(apiClient, onBack = { verHistorial.value = false })
        return
    }

    val corte = miCorte.value
    val balance = cashBalance.value
    // Blind mode is the inverse of mostrarSaldo on the current cut. It decides both the balance
    // card and the flag given to the day header.
    val aCiegas = !CajaACiegas.mostrarSaldo(corte)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mi caja", Modifier.weight(1f), color = ZionTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            IconButton(onClick = { cargar() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Actualizar", tint = ZionCyan)
            }
        }
        // The notice appears only when horaDeLoQueSeVe returns a time, and aviso receives both
        // that time and the current clock.
        CopiaLogica.horaDeLoQueSeVe(cajaGuardadaMs.value, ultimoDatoMs.value, hayInternet)?.let {
            AvisoDatosGuardados(CopiaLogica.aviso("Caja", it, System.currentTimeMillis()))
            Spacer(Modifier.height(10.dp))
        }
        errorMessage.value?.let { MensajeError(it) { cargar() } }
        // The spinner shows only while loading with no balance yet; reloads over an existing
        // balance keep the old figures on screen without a spinner.
        if (isLoading.value && balance == null) {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ZionCyan)
            }
        }

        CobrosPendientesCard(apiClient)

        // The when is an expression over Tono, so a new tone fails to compile until it gets a
        // colour here. When tarjetaResultado returns null, no card is drawn.
        CorteACiegasLogica.tarjetaResultado(resultadoCorte.value)?.let { t ->
            val color = when (t.tono) {
                CorteACiegasLogica.Tono.CUADRA -> ZionGreen
                CorteACiegasLogica.Tono.SOBRANTE -> ZionAmber
                CorteACiegasLogica.Tono.FALTANTE -> ZionRed
                CorteACiegasLogica.Tono.SIN_DATO -> ZionCyan
            }
            Tarjeta(color) {
                Text(t.titulo, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                t.lineas.forEach { Text(it, color = ZionTextPrimary, fontSize = 13.sp) }
                t.mensaje?.let { Text(it, color = ZionTextSecondary, fontSize = 12.sp) }
            }
        }

        // A card appears only when textoPedidoZ yields text for the cut's zPedido, which is null
        // when no cut is loaded.
        CorteACiegasLogica.textoPedidoZ(corte?.zPedido)?.let {
            Tarjeta(ZionAmber) { Text(it, color = ZionTextPrimary, fontSize = 13.sp) }
        }

        // Either source is enough. Example: the cut loads, but the balance fails with no usable
        // copy; balance is null, so the else branch shows the hidden-balance text even when not
        // blind.
        if (balance != null || corte != null) {
            Tarjeta(ZionCyan) {
                Text("Efectivo en caja", color = ZionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (!aCiegas && balance != null) {
                    Text(Montos.usd(balance.balanceUsd), color = ZionTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    // A zero or negative limit hides this line.
                    if (balance.maxLimitUsd > 0.0) Text("Tope: ${Montos.usd(balance.maxLimitUsd)}", color = ZionTextSecondary, fontSize = 12.sp)
                } else {
                    Text(CajaACiegas.textoSaldoOculto(corte), color = ZionTextPrimary, fontSize = 13.sp)
                }
                Text(CorteACiegasLogica.resumenSinMontos(corte?.desdeElUltimoCorte), color = ZionTextSecondary, fontSize = 12.sp)
                val fraccion = ParametrosDelAsesor.leer(context, miId).cajaAvisoFraccion
                // The near-limit warning depends only on the balance figures and the per-user
                // fraction, so it also shows in blind mode, where the amount itself stays hidden.
                if (balance != null && CajaACiegas.cercaDelTope(balance.balanceUsd, balance.maxLimitUsd, fraccion)) {
                    Text(CajaACiegas.AVISO_TOPE, color = ZionAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // El corte exige conexión y la cola vacía.
        val motivo = CobrosLogica.motivoParaNoEnviarCorte(hayInternet, sinEnviar)
        // Opening clears the previous send error. Amount, note and confirmation are hoisted here,
        // so they survive closing and reopening the dialog.
        Button(
            onClick = { errorEntrega.value = null; showEntregaDialog.value = true },
            enabled = motivo == null,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Hacer mi corte", color = ZionDarkBg, fontWeight = FontWeight.ExtraBold) }
        motivo?.let { Text(it, color = ZionAmber, fontSize = 12.sp) }
        OutlinedButton(
            onClick = { verHistorial.value = true },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, ZionCyan),
        ) { Text("Mi historial de cobros", color = ZionCyan, fontWeight = FontWeight.Bold) }

        cobrosHoy.value?.let { dia ->
            Spacer(Modifier.height(16.dp))
            Text("Cobros de hoy", color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // The header gets the count, the formatted total and the show flag, so the blind rule
            // can apply to it as well.
            Text(
                CajaACiegas.cabeceraDelDia(dia.cobros.size, Montos.usd(dia.totalUsd), !aCiegas),
                color = ZionTextSecondary, fontSize = 12.sp,
            )
            dia.cobros.forEach { FilaCobroDelDia(it) }
        }
    }

    // Receives the holders loadCaja writes plus the dialog's own, and passes all of them on to
    // enviarCorte.
    if (showEntregaDialog.value) {
        DialogoCorte(
            apiClient, notaCierre, entregando, showEntregaDialog, montoEntrega, montoConfirmado, resultadoCorte,
            coroutineScope, isLoading, errorMessage, miCorte, cashBalance, ultimoDatoMs, cajaGuardadaMs,
            copia, miId, gson, cobrosHoy, errorEntrega,
        )
    }
}

/**
 * Carga el corte, la caja y los cobros de hoy. Si no hay red, muestra la copia
 * guardada en el teléfono (y cuándo se guardó).
 */
fun loadCaja(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiClient: ApiClient,
    miCorte: MutableState<MiCorte?>,
    cashBalance: MutableState<CashBalance?>,
    ultimoDatoMs: MutableState<Long?>,
    cajaGuardadaMs: MutableState<Long?>,
    copia: CopiaSinConexion,
    miId: String,
    gson: Gson,
    cobrosHoy: MutableState<CobrosDelDia?>,
) {
    // The three requests run one after another in one coroutine, so each waits for the previous
    // one and isLoading falls only after all three.
    coroutineScope.launch {
        isLoading.value = true
        // A failed cut fetch is ignored, leaving the previous cut (or null) in place, and blind
        // mode then follows that older value.
        apiClient.fetchMiCorte().onSuccess { miCorte.value = it }
        // On success the error clears, the stored-copy time is dropped, the fresh time is stamped
        // and the balance is saved as this user's copy.
        apiClient.fetchCashBalance().fold(
            onSuccess = { b ->
                cashBalance.value = b; errorMessage.value = null
                cajaGuardadaMs.value = null; ultimoDatoMs.value = System.currentTimeMillis()
                guardarCajaLocal(copia, miId, gson, b)
            },
            onFailure = { e ->
                val guardada = if (CobrosLogica.esFalloDeRed(e)) leerCajaGuardada(copia, miId) else null
                val b = guardada?.let { runCatching { gson.fromJson(it.json, CashBalance::class.java) }.getOrNull() }
                if (guardada != null && b != null) {
                    // Only network failures look for a copy, and a copy that does not parse as
                    // CashBalance counts as missing. When a copy is shown, its save time marks the
                    // screen as stale, while ultimoDatoMs keeps the last fresh time.
                    cashBalance.value = b; cajaGuardadaMs.value = guardada.guardadaMs; errorMessage.value = null
                } else {
                    // A network failure with no usable copy gives SIN_COPIA; other failures show
                    // the exception message or a fixed text. Any earlier balance stays displayed
                    // under the message.
                    errorMessage.value = if (CobrosLogica.esFalloDeRed(e)) CopiaLogica.SIN_COPIA
                    else e.message ?: "No se pudo cargar tu caja"
                }
            },
        )
        // Collections use the same fallback but never set an error: a non-network failure, or a
        // missing copy, leaves the previous list unchanged.
        apiClient.fetchCobrosHoy().fold(
            onSuccess = { cobrosHoy.value = it; guardarCobrosHoy(copia, miId, gson, it) },
            onFailure = { e ->
                if (CobrosLogica.esFalloDeRed(e)) leerCobrosHoy(copia, miId)
                    ?.let { runCatching { gson.fromJson(it.json, CobrosDelDia::class.java) }.getOrNull() }
                    ?.let { cobrosHoy.value = it }
            },
        )
        isLoading.value = false
    }
}

/** El corte a ciegas: escribir lo contado, confirmarlo y enviarlo. */
@Composable
private fun DialogoCorte(
    apiClient: ApiClient,
    notaCierre: MutableState<String>,
    entregando: MutableState<Boolean>,
    showEntregaDialog: MutableState<Boolean>,
    montoEntrega: MutableState<String>,
    montoConfirmado: MutableState<Double?>,
    resultadoCorte: MutableState<ResultadoCorte?>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    miCorte: MutableState<MiCorte?>,
    cashBalance: MutableState<CashBalance?>,
    ultimoDatoMs: MutableState<Long?>,
    cajaGuardadaMs: MutableState<Long?>,
    copia: CopiaSinConexion,
    miId: String,
    gson: Gson,
    cobrosHoy: MutableState<CobrosDelDia?>,
    errorEntrega: MutableState<String?>,
) {
    // The scroll state, the amount field's y position and its focus flag are shared with the two
    // scroll helpers below.
    val desplazamiento = rememberScrollState()
    val yMonto = remember { mutableIntStateOf(0) }
    val montoEnFoco = remember { mutableStateOf(false) }
    // Dismiss requests close the dialog only when no send is running, and outside taps are
    // disabled entirely.
    ZionDialogo(
        onDismissRequest = { if (!entregando.value) showEntregaDialog.value = false },
        properties = DialogProperties(dismissOnClickOutside = false),
    ) {
        val tecladoDelCuadro = LocalSoftwareKeyboardController.current
        val focoDelCuadro = LocalFocusManager.current
        // True whenever the IME takes any bottom inset, measured with the current density.
        val tecladoAbierto = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Reruns each time the confirmed amount changes, giving the helper the keyboard
        // controller, the focus manager, the scroll state and the recorded field position.
        LaunchedEffect(montoConfirmado.value) {
            scrollToMontoAfterConfirm(tecladoDelCuadro, focoDelCuadro, desplazamiento, montoConfirmado, yMonto)
        }
        // Reruns when the keyboard opens or closes; this helper also gets the focus flag and the
        // field position.
        LaunchedEffect(tecladoAbierto) {
            scrollToMontoWhenKeyboardOpen(tecladoAbierto, desplazamiento, montoEnFoco, yMonto)
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.5f)),
        ) {
            Column(Modifier.verticalScroll(desplazamiento).padding(18.dp)) {
                Text("Mi corte", color = ZionTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text(CorteACiegasLogica.ESCRIBE_LO_CONTADO, color = ZionTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Each edit stores the raw text, lets confirmadoTrasCambio decide whether the
                // earlier confirmation still holds for the new text, and clears the send error.
                // The field's position in the column and its focus are recorded for the scroll
                // helpers.
                OutlinedTextField(
                    value = montoEntrega.value,
                    onValueChange = {
                        montoEntrega.value = it
                        montoConfirmado.value = CorteACiegasLogica.confirmadoTrasCambio(it, montoConfirmado.value)
                        errorEntrega.value = null
                    },
                    label = { Text("Efectivo contado") },
                    singleLine = true,
                    enabled = !entregando.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { yMonto.intValue = it.positionInParent().y.toInt() }
                        .onFocusChanged { montoEnFoco.value = it.isFocused },
                )
                // Shown only while a confirmed amount is held, so an edit that drops the
                // confirmation also removes this line.
                montoConfirmado.value?.let {
                    Text(CorteACiegasLogica.textoConfirmacion(it), color = ZionAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                OutlinedTextField(
                    value = notaCierre.value,
                    onValueChange = { notaCierre.value = it },
                    label = { Text("Nota (opcional)") },
                    enabled = !entregando.value,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                errorEntrega.value?.let { Text(it, color = ZionRed, fontSize = 13.sp) }
                Spacer(Modifier.height(12.dp))
                // alPulsar decides the press from the text and the held confirmation alone: it
                // sets an error message, stores the amount for confirmation, or sends.
                Button(
                    onClick = {
                        when (val accion = CorteACiegasLogica.alPulsar(montoEntrega.value, montoConfirmado.value)) {
                            is CorteACiegasLogica.Accion.Error -> errorEntrega.value = accion.mensaje
                            is CorteACiegasLogica.Accion.PedirConfirmacion -> montoConfirmado.value = accion.monto
                            is CorteACiegasLogica.Accion.Enviar -> {
                                // Set before launching, so the fields, the buttons and dismissal
                                // lock at once and a second press cannot start another send.
                                entregando.value = true
                                errorEntrega.value = null
                                // Launched in the screen's scope, not the dialog's, so the send
                                // keeps running if the dialog leaves composition. It is cancelled
                                // only when ArqueoCajaScreen leaves.
                                coroutineScope.launch {
                                    enviarCorte(
                                        apiClient, accion, notaCierre, entregando, showEntregaDialog, montoEntrega,
                                        montoConfirmado, resultadoCorte, coroutineScope, isLoading, errorMessage, miCorte,
                                        cashBalance, ultimoDatoMs, cajaGuardadaMs, copia, miId, gson, cobrosHoy, errorEntrega,
                                    )
                                }
                            }
                        }
                    },
                    enabled = !entregando.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                ) {
                    // The label depends on whether an amount is confirmed and whether a send is
                    // running.
                    Text(CorteACiegasLogica.textoBoton(montoConfirmado.value, entregando.value), color = ZionDarkBg, fontWeight = FontWeight.Bold)
                }
                // Cancel only hides the dialog; the amount, note and confirmation stay in the
                // screen's state for the next opening.
                TextButton(
                    onClick = { showEntregaDialog.value = false },
                    enabled = !entregando.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Card for the result, Z request and cash sections: a surface with a half-transparent border in
 * the given colour and 12 dp of space below, stacking its content with 4 dp gaps.
 */
@Composable
private fun Tarjeta(color: Color, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * One collection row: the client name or a generic label on one line, then receipt, time and
 * payment form, with the USD amount on the right.
 */
@Composable
private fun FilaCobroDelDia(c: CobroDelDia) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder),
    ) {
        Row(Modifier.padding(12.dp)) {
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text(c.cliente ?: "Cliente", color = ZionTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Null parts are dropped before joining. With only recibo and hora, for example,
                // the line reads recibo, two spaces, a dot, two spaces, hora, with no trailing
                // separator.
                Text(
                    listOfNotNull(c.recibo, c.hora, HistorialLogica.forma(c.metodo)).joinToString("  ·  "),
                    color = ZionTextSecondary, fontSize = 12.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Montos.usd(c.usd), color = ZionGreen, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // The local amount line appears only for a non-USD currency with an amount
                // present; a USD collection shows just the dollar figure.
                if (c.moneda != null && c.moneda != "USD" && c.montoLocal != null) {
                    Text(Montos.conMoneda(c.montoLocal, c.moneda), color = ZionTextSecondary, fontSize = 11.sp)
                }
            }
        }
    }
}
