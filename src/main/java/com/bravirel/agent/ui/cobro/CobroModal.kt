/*
 * Shows the collection dialog for one client's installment, and switches between three screens
 * held in Compose state: the entry form, the numbered receipt once reciboPago is set, and the
 * provisional voucher once colaActual is set. Three LaunchedEffect blocks feed the form: one looks
 * up the balance, one refreshes the send limits on reconnect, and one looks up the rate and
 * rewrites the amount whenever the currency or connectivity changes. Confirming calls
 * onGuardarCobro, which checks the inputs, freezes them into DatosCobro and launches ProcesarCobro
 * with the reciboPago, colaActual, procesando and error states it may write. The rest of the file
 * holds small chip, label and summary composables, click handlers that only set state, and two
 * builders that share text by WhatsApp.
 */
package com.bravirel.agent.ui.cobro

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.DatosCobro
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.FichaDelPais
import com.bravirel.agent.data.LocationHelper
import com.bravirel.agent.data.MonedasDeCobro
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.ParametrosDelAsesor
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.ReciboDetalle
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.data.SaldoACobrar
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.TasaCobroResult
import com.bravirel.agent.ui.agenda.CompromisoDialog
import com.bravirel.agent.ui.comun.rememberHayInternet
import com.bravirel.agent.ui.comun.zionAreaSeguraDialogo
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionRed
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Modal de cobro: el cliente puede pagar en cualquiera de las monedas
 * ofrecidas; fuera de USD el monto se calcula con la tasa del backend o,
 * sin conexión, con la tasa guardada en la cola de cobros.
 */
@Composable
fun CobroModal(
    client: PortfolioClient,
    apiClient: ApiClient,
    sessionManager: SessionManager,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit,
) {
    // The context serves two purposes: it reads the local stores (queue, advisor parameters,
    // country record), and it starts the share intents from the receipt and voucher screens.
    val context = LocalContext.current
    // cuotaId may be null. In that case the balance lookup is skipped, the rate effect keeps the
    // amount in USD, and any save attempt stops with "No hay cuota activa.".
    val cuotaId = client.installmentId
    // Remembered so the queue is looked up once for this dialog rather than on every
    // recomposition.
    val cobros = remember { ColaCobros.de(context) }
    // Holds the message from the most recent rejected or failed save attempt, shown in the red box
    // above the amount summary. onGuardarCobro clears it each time it actually launches a save.
    val error = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so the save coroutine launched from onGuardarCobro is
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The focus manager and keyboard controller are captured here so the amount field's Done
    // action can hide the keyboard and drop focus.
    val focusManager = LocalFocusManager.current
    val controller = LocalSoftwareKeyboardController.current

    // The advisor parameters are read once per dialog for the session's userId. In this file they
    // are used only to decide whether the typed amount is a partial payment.
    val asesor = remember { ParametrosDelAsesor.leer(context, sessionManager.userId) }
    // Cobros guardados en el teléfono (para avisar de los que siguen sin enviarse).
    val colasLista = cobros.items.collectAsState()
    // procesando turns true when a save is launched. While it is true the confirm button is
    // disabled and shows a spinner, and onGuardarCobro returns at once, so a second tap cannot
    // submit the same collection twice.
    val procesando = remember { mutableStateOf(false) }
    // The default method is the "transfer" key, so the reference field is visible, and required by
    // onGuardarCobro, until the collector picks the "cash" chip.
    val metodo = remember { mutableStateOf("transfer") }
    val referencia = remember { mutableStateOf("") }
    // For example, an amountDueUsd of 25.0 starts the field as "25.00", while a due of zero or
    // less leaves it empty. Locale.US forces a dot as the decimal separator whatever the device
    // locale is.
    val monto = remember { mutableStateOf(client.amountDueUsd.takeIf { it > 0 }?.let { String.format(Locale.US, "%.2f", it) } ?: "") }
    // Monedas ofrecidas según la moneda del país del asesor.
    val monedas = remember { MonedasDeCobro.opciones(FichaDelPais.leer(context, sessionManager.userId)?.moneda) }
    // The currency always starts as "USD", whatever options monedas offers, so the first run of
    // the rate effect takes the USD branch.
    val moneda = remember { mutableStateOf("USD") }
    // Holds the backend rate for the current non-USD currency. It is null in USD and in offline
    // mode, and while it is null the confirm button stays blocked online.
    val tasa = remember { mutableStateOf<TasaCobroResult?>(null) }
    // True while an online rate lookup is running. The rate line then shows a spinner and
    // "Consultando la tasa oficial…".
    val consultandoTasa = remember { mutableStateOf(false) }
    // Set when the rate lookup reports a problem. Online, a non-null value blocks confirmation and
    // is shown in red under the currency chips.
    val errorTasa = remember { mutableStateOf<String?>(null) }
    // Sin conexión: el cobrador escribe el monto en la moneda en que lo recibe.
    val sinConexionTasa = remember { mutableStateOf(false) }
    // A non-null reciboPago switches the card to the official receipt screen. It takes precedence
    // over colaActual in the three-way branch below.
    val reciboPago = remember { mutableStateOf<ReciboPagoResult?>(null) }
    // Cobro recién guardado en la cola: pantalla de comprobante provisional.
    val colaActual = remember { mutableStateOf<CobroEnCola?>(null) }
    // Estado reactivo de conexión: cada cambio de red recompone.
    val hayConexion = rememberHayInternet()
    // saldo stays null unless the backend reports the balance as disponible. The overdue hints on
    // the form and the remaining-debt box on the receipt read it only when it is present.
    val saldo = remember { mutableStateOf<SaldoACobrar?>(null) }
    // Mensaje de confirmación del compromiso guardado.
    val avisoCompromiso = remember { mutableStateOf<String?>(null) }
    // Controls whether CompromisoDialog is shown over the receipt screen. The amber button sets
    // it, and the dialog's two callbacks clear it.
    val mostrarCompromiso = remember { mutableStateOf(false) }

    // Keyed on cuotaId, so the balance is fetched once for the installment shown, and again only
    // if a different installment id is composed.
    LaunchedEffect(cuotaId) {
        // With no installment id there is nothing to ask the backend for, so saldo stays null.
        val instId = cuotaId ?: return@LaunchedEffect
        // A failed result, or a balance marked not disponible, leaves saldo null; the form then
        // just omits the overdue hints without showing an error.
        apiClient.getSaldoACobrar(instId).onSuccess { saldoACobrar ->
            if (saldoACobrar.disponible) saldo.value = saldoACobrar
        }
    }

    // Con conexión, refresca los límites de envío de cobros.
    LaunchedEffect(hayConexion.value) {
        // Runs on first composition when online and again each time connectivity comes back.
        // Losing the connection also restarts the effect, but then this branch does nothing.
        if (hayConexion.value) {
            // Refreshes the send limits kept for queued collections, using the API client while
            // the connection is up.
            EnvioCobros.refrescarLimites(context, apiClient)
        }
    }

    // Fetch tasa + cálculo de monto equivalente al cambiar moneda o conexión.
    LaunchedEffect(moneda.value, moneda.value == "USD" || hayConexion.value) {
        // USD, or a missing installment, resets the field to the full USD due and discards any
        // typed edits.
        if (moneda.value == "USD" || cuotaId == null) {
            tasa.value = null
            errorTasa.value = null
            sinConexionTasa.value = false
            // Resets the field to the full USD due, formatted by MontoEscrito for the text field.
            monto.value = MontoEscrito.paraCampo(client.amountDueUsd)
            return@LaunchedEffect
        }
        // Sin internet se usa la tasa guardada en la cola para la moneda elegida.
        if (!hayConexion.value) {
            // Clears any online rate so the rate line, the partial-payment math and the confirm
            // gating all switch to offline mode. consultandoTasa is reset because a lookup cut
            // short by the effect restart may have left it true.
            tasa.value = null
            errorTasa.value = null
            sinConexionTasa.value = true
            consultandoTasa.value = false
            // The offline amount is the USD due times the stored rate, e.g. 25.0 × 36.5 = 912.5.
            // With no stored rate the field is blanked.
            monto.value = cobros.tasaVista(moneda.value)?.let { MontoEscrito.paraCampo(client.amountDueUsd * it) } ?: ""
            return@LaunchedEffect
        }
        // On the online path the flags are reset first, so the rate line shows the spinner instead
        // of a stale error or the offline notice.
        sinConexionTasa.value = false
        consultandoTasa.value = true
        errorTasa.value = null
        // ConsultarTasa is built with every state it may write (tasa, monto, errorTasa,
        // consultandoTasa, sinConexionTasa) and invoked on this effect's coroutine scope. A new
        // currency or connectivity flip therefore cancels a lookup still in flight.
        ConsultarTasa(apiClient, cuotaId, moneda, consultandoTasa, cobros, client, tasa, monto, errorTasa, sinConexionTasa)(this)
    }

    // usePlatformDefaultWidth = false lets the card's 0.95 width fraction apply across the whole
    // screen. decorFitsSystemWindows = false leaves the handling of insets to the content
    // modifiers.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // La ventana del diálogo se redimensiona cuando aparece el teclado.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // The parent of LocalView is the dialog's window host. If that cast fails, window is null
        // and the soft-input mode is left as it was.
        window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // The box fills the dialog window and aligns the card to the top, so with the resize mode
        // above the card stays anchored at the top while the keyboard is open.
        Box(
            modifier = Modifier.fillMaxSize().zionAreaSeguraDialogo(),
            contentAlignment = Alignment.TopCenter
        ) {
        // The card width is 95% of the screen with 24dp vertical padding. Its height rule changes
        // with the screen being shown.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(vertical = 24.dp)
                .then(
                    // Sin recibo ni cobro en cola, la altura de la tarjeta se
                    // limita según la altura de la pantalla.
                    if (reciboPago.value == null && colaActual.value == null) {
                        // For example, a 640dp-tall screen gives the form card 97% of the height,
                        // and an 800dp screen gives 62%. The receipt and voucher screens get no
                        // height limit and wrap their content.
                        Modifier.fillMaxHeight(if (LocalConfiguration.current.screenHeightDp < 700) 0.97f else 0.62f)
                    } else {
                        Modifier
                    }
                ),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = zionCardBg),
        ) {
            // The screens are checked in a fixed order: the official receipt first, then the
            // queued voucher, and otherwise the entry form.
            if (reciboPago.value != null) {
                // The receipt column scrolls on its own, because with the breakdown, the debt box
                // and the compromise message it can exceed the screen.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = ZionGreen,
                        modifier = Modifier.size(64.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("¡Pago registrado!", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = ZionTextPrimary)
                    Text("Recibo oficial numerado:", fontSize = 13.sp, color = ZionTextSecondary)
                    Spacer(modifier = Modifier.height(8.dp))
                    Surface(
                        modifier = Modifier.padding(vertical = 8.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = ZionDarkBg
                    ) {
                        // CobroNumero falls back to "Recibo pendiente" when the receipt carries no
                        // number.
                        CobroNumero(reciboPago.value)
                    }
                    // The credited amount defaults to 0.0 when the receipt omits it, so the line
                    // still prints and the debt below is not reduced.
                    val acreditado = reciboPago.value?.acreditadoUsd ?: 0.0
                    Text(
                        text = "Cliente: ${reciboPago.value?.cliente?.nombre ?: client.fullName}" +
                            "\nMonto acreditado: ${Montos.num(acreditado)} USD",
                        fontSize = 14.sp, color = ZionTextSecondary, textAlign = TextAlign.Center
                    )
                    // The per-installment breakdown appears only when one payment covered more
                    // than one installment. A single-installment receipt shows no list.
                    val detalle = reciboPago.value?.detalle ?: emptyList()
                    if (detalle.size > 1) {
                        Spacer(modifier = Modifier.height(14.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ZionDarkBg
                        ) {
                            CuotasCubiertas(detalle)
                        }
                    }
                    val cobrar = saldo.value
                    // Remaining debt is the overdue total from saldo when it exceeds 0.005,
                    // otherwise the installment due, minus what was credited. Example: overdue 40,
                    // credited 25, so deuda is 15 and the amber box shows. With no saldo, a due of
                    // 25 and 25 credited, deuda is 0 and the box is hidden.
                    val deuda = (if (cobrar != null) {
                        (cobrar.vencidoUsd.takeIf { it > 0.005 } ?: client.amountDueUsd)
                    } else client.amountDueUsd) - (reciboPago.value?.acreditadoUsd ?: 0.0)
                    // The amber box and its button disappear once a commitment message is stored,
                    // so the same debt is not offered twice.
                    if (deuda > 0.009 && avisoCompromiso.value == null) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = ZionAmber.copy(alpha = 0.12f)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text("Queda saldo por cobrar: ${Montos.num(deuda)} USD", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ZionAmber)
                                // The button only raises mostrarCompromiso; the compromise dialog
                                // itself is composed further down in this column.
                                Button(
                                    onClick = { mostrarCompromiso.value = true },
                                    modifier = Modifier.padding(top = 10.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = ZionAmber),
                                    content = ComposableSingletonsCobroModal.textoFirmarCompromisoPorElResto
                                )
                            }
                        }
                    }
                    // Once a compromise has been saved, its confirmation message is shown in
                    // green, replacing the amber box.
                    avisoCompromiso.value?.let { aviso ->
                        Spacer(modifier = Modifier.height(16.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = ZionGreen.copy(alpha = 0.14f)
                        ) {
                            Text(
                                aviso,
                                modifier = Modifier.padding(12.dp),
                                fontSize = 13.sp, color = ZionGreen, fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    if (mostrarCompromiso.value) {
                        // CompromisoDialog receives the client, the remaining debt and the payment
                        // id from the receipt, which may be null. Cancelling only closes the
                        // dialog; a saved compromise closes it and stores the message, which hides
                        // the amber offer.
                        CompromisoDialog(
                            client.id, client.fullName, deuda,
                            reciboPago.value?.paymentId, apiClient,
                            { cerrarDialogo(mostrarCompromiso) }
                        ) { mensaje -> cerrarConMensaje(mostrarCompromiso, avisoCompromiso, mensaje) }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // Shares the current receipt state. The share builder falls back to the
                    // client's name, and to dashes, where the receipt lacks fields.
                    Button(
                        onClick = { compartirReciboWhatsApp(context, reciboPago, client) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionGreen),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletonsCobroModal.iconoYTextoCompartirPorWhatsapp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // encadenar calls onPaymentSuccess before onDismiss, so the caller is told
                    // about the payment before the dialog is closed.
                    OutlinedButton(
                        onClick = { encadenar(onPaymentSuccess, onDismiss) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletonsCobroModal.textoFinalizarRecibo
                    )
                }
            } else if (colaActual.value != null) {
                // Cobro guardado en el teléfono: comprobante provisional.
                val cola = colaActual.value!!
                // cola was read once, just above, from colaActual; the branch condition guarantees
                // that it is non-null at that read.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = ZionAmber,
                        modifier = Modifier.size(64.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("¡Cobro guardado!", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = ZionTextPrimary)
                    // The wording follows the live connectivity state, so the sentence changes
                    // while the screen is open if the network comes back or drops.
                    Text(
                        if (hayConexion.value) "No alcanzó a enviarse ahora. Queda guardado en tu teléfono y se envía solo."
                        else "Sin conexión: queda guardado en tu teléfono y se envía solo cuando vuelva el internet.",
                        fontSize = 13.sp, color = ZionTextSecondary, textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Comprobante provisional:", fontSize = 13.sp, color = ZionTextSecondary)
                    Surface(
                        modifier = Modifier.padding(vertical = 8.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = ZionDarkBg
                    ) {
                        ProvisionalCode(cola)
                    }
                    // The client name falls back to client.fullName when the queued entry has
                    // none. The time comes from the entry's cobradoAtMs.
                    Text(
                        text = "Cliente: ${cola.cliente ?: client.fullName}" +
                            "\nMonto recibido: ${CobrosLogica.montoTexto(cola)}" +
                            "\nHora: ${ConexionLogica.horaLocal(cola.cobradoAtMs)}",
                        fontSize = 14.sp, color = ZionTextSecondary, textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = ZionAmber.copy(alpha = 0.12f),
                        content = ComposableSingletonsCobroModal.textoNoEsElReciboOficial
                    )
                    // The extra waiting note is shown only when CobrosLogica returns one for this
                    // entry.
                    CobrosLogica.notaDeEspera(cola)?.let { nota ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            nota,
                            fontSize = 12.sp, color = ZionTextSecondary,
                            lineHeight = 17.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // Shares the queued entry itself, not the receipt state, because no official
                    // receipt exists yet.
                    Button(
                        onClick = { compartirComprobanteProvisional(context, cola, client) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionGreen),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletonsCobroModal.iconoYTextoCompartirComprobanteProvisional
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Finishing works as on the receipt screen: success is reported first, then
                    // the dialog closes.
                    OutlinedButton(
                        onClick = { encadenar(onPaymentSuccess, onDismiss) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletonsCobroModal.textoFinalizarCobroGuardado
                    )
                }
            } else {
            // The outer column fills the card. It splits into a scrolling upper part and a fixed
            // lower part with the amount field, the warnings and the confirm button.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.Start
            ) {
            // weight(1f, fill = false) lets the upper part take at most the remaining height but
            // shrink when its content is short, so the amount field and the button never scroll
            // out of view.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                // Encabezado
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text("Registrar cobro", fontWeight = FontWeight.Bold, color = ZionTextPrimary, fontSize = 18.sp)
                        Text(client.fullName, fontSize = 14.sp, color = ZionCyan)
                    }
                    // Closing from the header calls onDismiss only; onPaymentSuccess is never
                    // called on this path.
                    IconButton(onClick = onDismiss, content = ComposableSingletonsCobroModal.iconoCerrarSinCobrar)
                }

                Divider(modifier = Modifier.padding(vertical = 12.dp), color = ZionCardBorder)

                // Aviso: este cliente ya tiene cobros guardados en este teléfono que
                // siguen sin enviarse. Se muestra sin bloquear ni ocultar el formulario.
                val pendientesDeEste = colasLista.value.filter {
                    // Entries count only if they are for this installment, belong to the logged-in
                    // user and are still unsent. Entries saved on the same phone by another user
                    // are ignored.
                    it.cuotaId == cuotaId && it.dueno == sessionManager.userId && CobrosLogica.estaSinEnviar(it)
                }
                // The notice appears only when at least one matching entry exists, and the form
                // underneath stays fully usable.
                if (pendientesDeEste.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = ZionAmber.copy(alpha = 0.12f)
                    ) { PendingCuotaNotice(pendientesDeEste) }
                    Spacer(modifier = Modifier.height(10.dp))
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = ZionDarkBg)
                ) {
                    // Shows the installment position and the due amount in USD from the client
                    // record, independent of the currency selected.
                    ClientSummary(client)
                }

                // Varias cuotas vencidas: ofrece cargar el total de una vez.
                saldo.value?.let { cobrar ->
                    if (cobrar.cuotasVencidas > 1) {
                        // This block appears only when more than one installment is overdue. With
                        // one overdue installment only the oldest-installment note below can show.
                        Spacer(modifier = Modifier.height(10.dp))
                        // En USD, la deuda vencida; en otra moneda, su equivalente con la tasa actual.
                        val importe = if (moneda.value == "USD") cobrar.vencidoUsd
                            else cobrar.vencidoUsd * (tasa.value?.efectiva ?: cobros.tasaVista(moneda.value) ?: 0.0)
                        // The importe above is the overdue USD total as is, or times the effective
                        // rate (offline, the rate stored in the queue) for another currency, and 0.0
                        // while neither is available. Example: 40 USD overdue at 36.5 gives 1460.
                        val importeFmt = Montos.num(importe)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ZionAmber.copy(alpha = 0.12f)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    "Debe ${cobrar.cuotasVencidas} cuotas ($importeFmt ${moneda.value}).",
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ZionTextPrimary
                                )
                                Text(
                                    "Una sola transferencia cubre todas. Toca el botón verde para cargar el total exacto.",
                                    fontSize = 12.sp, color = ZionTextSecondary
                                )
                                // The check prefix appears only when the parsed field equals
                                // importe exactly, so a hand-edited amount that differs removes
                                // it.
                                val cargadoPrefijo =
                                    if (MontoEscrito.leer(monto.value) == importe) "✓  "
                                    else ""
                                // Tapping writes the formatted importeFmt text into the amount
                                // field, so the field shows the same figure the button label
                                // displays.
                                Row(
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(ZionGreen)
                                        .clickable { monto.value = importeFmt }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(cargadoPrefijo, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                                    Text(
                                        "Cargar $importeFmt ${moneda.value}",
                                        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color.White
                                    )
                                }
                            }
                        }
                    }
                    // Avisa que el pago se aplica primero a la cuota más antigua sin pagar.
                    if (!cobrar.esLaMasVieja && cobrar.cuotaMasVieja?.numero != null) {
                        // The note appears only when this installment is not the oldest unpaid one
                        // and the oldest one's number is known.
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "El pago se aplica primero a la cuota #${cobrar.cuotaMasVieja.numero}, que es la más antigua sin pagar.",
                            fontSize = 12.sp, color = ZionCyan, lineHeight = 17.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text("Moneda de cobro", fontSize = 13.sp, color = ZionTextSecondary, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(6.dp))
                // The currency chips share the row's width equally through weight(1f) on each
                // surface.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per offered currency, in the order MonedasDeCobro returned.
                    // Selecting one changes moneda, which restarts the rate effect above.
                    monedas.forEach { opcion ->
                        val seleccionada = moneda.value == opcion
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { setOptionText(opcion, moneda) },
                            shape = RoundedCornerShape(8.dp),
                            color = if (seleccionada) ZionCyan else ZionDarkBg,
                            border = if (seleccionada) null else BorderStroke(1.dp, ZionCardBorder)
                        ) {
                            // A selected chip gets a cyan background and no border; an unselected
                            // one gets the dark background and a thin border.
                            monedaChip(seleccionada, opcion)
                        }
                    }
                }
                // The rate line exists only for non-USD currencies. Its when picks the first true
                // case: the offline notice, then the spinner, then the error, then the rate; if
                // none holds, nothing is shown.
                if (moneda.value != "USD") {
                    Spacer(modifier = Modifier.height(10.dp))
                    when {
                        sinConexionTasa.value -> {
                            // The last stored rate is shown only as a reference. When the queue
                            // holds none for this currency, that sentence is left out.
                            val ultimaVista = cobros.tasaVista(moneda.value)
                            Text(
                                "Sin conexión: escribe lo que recibiste en ${moneda.value}. " +
                                    (ultimaVista?.let { "Última tasa vista: ${Montos.num(it)} ${moneda.value} / USD (solo de referencia). " } ?: "") +
                                    "El sistema lo convierte a dólares con la tasa del día en que cobras.",
                                color = ZionAmber, fontSize = 12.sp, lineHeight = 17.sp, fontWeight = FontWeight.Medium
                            )
                        }
                        consultandoTasa.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(color = ZionCyan, modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Consultando la tasa oficial…", color = ZionTextSecondary, fontSize = 12.sp)
                        }
                        // The error text is the message set by the rate lookup, with an empty
                        // string as the fallback for Text.
                        errorTasa.value != null -> Text(errorTasa.value ?: "", color = ZionRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        tasa.value != null -> {
                            val t = tasa.value!!
                            // The spread is shown as a percentage with a comma decimal. Example:
                            // diferencial 0.025 becomes "2.5", then "2,5", appended as " + 2,5
                            // %…". A spread of zero or less adds nothing.
                            val diff = if (t.diferencial > 0) " + ${String.format(Locale.US, "%.1f", t.diferencial * 100).replace(".", ",")} % del Master Hub" else ""
                            // When the rate names no market, the label reads "referencia". The
                            // effective rate is printed as local units per USD.
                            Text("Tasa ${t.mercado ?: "referencia"}: ${Montos.num(t.efectiva)} ${moneda.value} / USD" + diff, color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text("Método de pago", fontSize = 13.sp, color = ZionTextSecondary, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair maps a stored key to its label. The key goes into metodo and later
                    // into DatosCobro.forma; only "cash" is treated specially.
                    listOf("cash" to "Efectivo", "transfer" to "Transferencia / Móvil").forEach { (clave, etiqueta) ->
                        val seleccionado = metodo.value == clave
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { setDetailText(clave, metodo) },
                            shape = RoundedCornerShape(8.dp),
                            color = if (seleccionado) ZionCyan else ZionDarkBg,
                            border = if (seleccionado) null else BorderStroke(1.dp, ZionCardBorder)
                        ) {
                            // metodoChip draws the same check-and-label layout as the currency
                            // chips, with a smaller font for the longer labels.
                            metodoChip(seleccionado, etiqueta)
                        }
                    }
                }

                // For cash the reference field is hidden, but its text is kept and is still sent
                // by onGuardarCobro if not blank.
                if (metodo.value != "cash") {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = referencia.value,
                        onValueChange = { onReferenciaChange(referencia, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = ComposableSingletonsCobroModal.textoNumeroDeReferenciaComprobante,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = ZionTextPrimary,
                            unfocusedTextColor = ZionTextPrimary,
                            focusedBorderColor = ZionCyan,
                            unfocusedBorderColor = ZionCardBorder
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The amount field sits outside the scroll so it stays visible above the keyboard. Its
            // label shows the selected currency code, and Done hides the keyboard and drops focus.
            OutlinedTextField(
                value = monto.value,
                onValueChange = { onMontoChange(monto, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { montoCobradoTexto(moneda) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDoneKeyboard(controller, focusManager, this) }),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ZionTextPrimary,
                    unfocusedTextColor = ZionTextPrimary,
                    focusedBorderColor = ZionCyan,
                    unfocusedBorderColor = ZionCardBorder
                )
            )
            // Aviso de abono parcial: solo informa, no bloquea el cobro.
            val montoParcialUsd = MontoEscrito.leer(monto.value)
            // Despite the name, this is the due amount in the selected currency: the USD due for
            // USD, otherwise the due times the effective rate. It is 0.0 when there is no online
            // rate, for example offline.
            val deudaParcialUsd = if (moneda.value == "USD") client.amountDueUsd
                else client.amountDueUsd * (tasa.value?.efectiva ?: 0.0)
            // The hint appears only when the field parses and the advisor's rule judges the amount
            // partial against that due. It never blocks the save.
            if (montoParcialUsd != null && asesor.esAbonoParcial(montoParcialUsd, deudaParcialUsd)) {
                // The remainder is always in USD. Example: due 25 USD, 500 typed at a rate of
                // 36.5, so 500 / 36.5 ≈ 13.70 and about 11.30 remains. With no rate the divisor is
                // 1.0, so the typed figure is subtracted as if it were USD.
                val restanteUsd = client.amountDueUsd - (
                    if (moneda.value == "USD") montoParcialUsd
                    else montoParcialUsd / (tasa.value?.efectiva ?: 1.0))
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = ZionAmber.copy(alpha = 0.12f)
                ) {
                    // abonoParcialResumen prints the USD remainder twice: in the heading and in
                    // the suggested question to the client.
                    abonoParcialResumen(restanteUsd)
                }
            }

            // Error del último intento de registro.
            if (error.value != null) {
                // This box shows only after a rejected or failed attempt. Starting a new save
                // clears it.
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = ZionRed.copy(alpha = 0.12f)
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text("Revisa antes de guardar", color = ZionRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(error.value ?: "", color = ZionTextSecondary, fontSize = 13.sp)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
            }
            // Resumen de lo que se está cobrando.
            val lineaMonto = MontoEscrito.lineaACobrar(monto.value, moneda.value)
            // The summary line is built from the raw field text and currency, so it updates on
            // every keystroke.
            Text(
                text = lineaMonto,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp)
            )
            // Botón confirmar; sin tasa válida en moneda local no se puede registrar.
            val tasaNoDisponible = moneda.value != "USD" && !sinConexionTasa.value &&
                (errorTasa.value != null || tasa.value == null || !tasa.value!!.available)
            // The button stays enabled offline even without a rate, because offline mode sends the
            // stored rate or none. Online it needs a rate object marked available and no error.
            val puedeConfirmar = !procesando.value && !tasaNoDisponible
            // All form state is passed to onGuardarCobro, which reads it when the button is tapped
            // rather than when it was composed.
            Button(
                onClick = {
                    onGuardarCobro(
                        cuotaId, sessionManager, cobros, context, client, scope, procesando, monto, error,
                        metodo, referencia, moneda, tasa, apiClient, hayConexion, reciboPago, colaActual,
                    )
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = puedeConfirmar,
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                shape = RoundedCornerShape(12.dp)
            ) {
                // The button content reflects the blocked, busy and offline states in that
                // priority order.
                botonGuardarContenido(tasaNoDisponible, procesando, hayConexion)
            }
            }
            }
        }
        }
    }
}

/**
 * Draws one currency chip: a check icon and bold white text when selected, medium grey text
 * otherwise, centered across the chip's width.
 */
@Composable
private fun monedaChip(seleccionada: Boolean, opcion: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        if (seleccionada) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Seleccionada",
                tint = Color.White,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(14.dp)
            )
        }
        Text(
            text = opcion,
            fontSize = 13.sp,
            fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            color = if (seleccionada) Color.White else ZionTextSecondary
        )
    }
}

/**
 * Draws one payment-method chip with the same selected and unselected styling as the currency
 * chip, at a 12sp font.
 */
@Composable
private fun metodoChip(seleccionado: Boolean, etiqueta: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        if (seleccionado) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Seleccionado",
                tint = Color.White,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(14.dp)
            )
        }
        Text(
            text = etiqueta,
            fontSize = 12.sp,
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            color = if (seleccionado) Color.White else ZionTextSecondary
        )
    }
}

/**
 * Shows the receipt number in large cyan type, or "Recibo pendiente" when the result or its number
 * is null.
 */
@Composable
fun CobroNumero(result: ReciboPagoResult?) {
    Text(
        text = result?.numero ?: "Recibo pendiente",
        fontSize = 18.sp,
        color = ZionCyan,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Desglose del pago: qué cuotas se cubrieron y cuánto se aplicó a cada una. */
@Composable
fun CuotasCubiertas(detalle: List<ReciboDetalle>) {
    // Lists each covered installment on its own row. The heading count is simply the number of
    // breakdown entries.
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            "Cubrió ${detalle.size} cuotas",
            fontSize = 12.sp,
            color = ZionCyan,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        detalle.forEach { cuota ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A missing installment number prints as 0, and a missing due date prints as an
                // empty string after "vence".
                Text(
                    "Cuota ${cuota.numero ?: 0}  ·  vence ${cuota.vence ?: ""}",
                    fontSize = 12.sp,
                    color = ZionTextSecondary,
                )
                // A missing applied amount prints as 0.0 USD rather than skipping the row.
                Text(
                    Montos.usd(cuota.aplicadoUsd ?: 0.0),
                    fontSize = 12.sp,
                    color = ZionTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Quedó debiendo: se avisa el saldo y se ofrece registrar ahora
 * cuándo paga el resto.
 */
@Composable
private fun DeudaRestante(
    balanceUsd: Double,
    onAcuerdoLeido: MutableState<Boolean>,
) {
    // Shows the USD still owed and a full-width button whose only effect is setting the passed
    // flag to true; showing any follow-up is left to whoever reads that flag.
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            "Quedó debiendo ${Montos.usd(balanceUsd)}",
            fontSize = 12.sp,
            color = ZionAmber,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "¿Cuándo paga el resto? Que lo firme ahora: queda en tu agenda y en su app.",
            fontSize = 12.sp,
            color = ZionTextSecondary,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAcuerdoLeido.value = true },
            colors = ButtonDefaults.buttonColors(containerColor = ZionAmber),
            shape = RoundedCornerShape(10.dp),
        ) { Text("Registrar fecha con acuerdo de audio") }
    }
}

@Composable
private fun DetalleTexto(text: String) {
    // Plain 12sp primary-colored text with 12dp padding, for short detail blocks.
    Text(
        text,
        modifier = Modifier.padding(12.dp),
        fontSize = 12.sp,
        color = ZionTextPrimary,
    )
}

@Composable
fun ClientSummary(client: PortfolioClient) {
    // The left column shows "n de total" from the client record, and the right column shows the
    // installment due in USD, amber and bold.
    Row(
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text("Cuota pendiente", color = ZionTextSecondary, fontSize = 12.sp)
            Text(
                "${client.installmentNumber} de ${client.totalInstallments}",
                color = ZionTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("Saldo a pagar", color = ZionTextSecondary, fontSize = 12.sp)
            Text(
                Montos.usd(client.amountDueUsd),
                color = ZionAmber,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

// ── Código y advertencia de cobro pendiente ──────────────────────────────

/**
 * Muestra el código provisional derivado de la llave del cobro en cola.
 */
@Composable
private fun ProvisionalCode(cola: CobroEnCola) {
    // The code is derived from the queued entry's key by CobrosLogica, so the screen, the pending
    // notice and the shared voucher all show the same code.
    Text(
        text = CobrosLogica.codigoProvisional(cola.llave),
        color = ZionAmber,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun PendingCuotaNotice(cobrosPendientes: List<CobroEnCola>) {
    // Each pending entry becomes its provisional code followed by its amount, joined with " · ".
    // Two entries give "code1 amount1 · code2 amount2".
    val detalle = cobrosPendientes.joinToString(" · ") {
        "${CobrosLogica.codigoProvisional(it.llave)} ${CobrosLogica.montoTexto(it)}"
    }
    Text(
        text = "Ya cobraste esta cuota y quedó guardado sin enviar ($detalle). " +
            "Si el cliente pagó otra vez, sigue; si es el mismo cobro, no lo repitas.",
        color = ZionAmber,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
        modifier = Modifier.padding(12.dp),
    )
}

// ── Acciones ─────────────────────────────────────────────────────────────

/** Cierra el diálogo bajando su bandera. */
private fun cerrarDialogo(abierto: MutableState<Boolean>) {
    // Setting the flag to false removes the dialog at the next recomposition.
    abierto.value = false
}

/** Cierra el diálogo y guarda el mensaje recibido. */
private fun cerrarConMensaje(abierto: MutableState<Boolean>, mensaje: MutableState<String?>, m: String) {
    // The flag is cleared first, then the message is stored; on the receipt screen the stored
    // message also hides the amber offer.
    abierto.value = false
    mensaje.value = m
}

/** Ejecuta dos acciones en orden. */
private fun encadenar(primero: () -> Unit, segundo: () -> Unit) {
    // The calls run strictly in order, and no exception handling sits between them.
    primero()
    segundo()
}

/** Comparte el recibo por WhatsApp. */
private fun compartirReciboWhatsApp(
    context: Context,
    recibo: MutableState<ReciboPagoResult?>,
    client: PortfolioClient,
) = shareReceiptWhatsApp(context, recibo.value, client)

/**
 * Thin wrapper so the onClick lambda stays a single call; the entry is passed through unchanged.
 */
private fun compartirComprobanteProvisional(
    context: Context,
    cobro: CobroEnCola,
    client: PortfolioClient,
) = shareComprobanteProvisional(context, cobro, client)

/** Click handler of the 14sp option chips: stores the chosen value. */
internal fun setDetailText(s: String, state: MutableState<String>) {
    // Used by the payment-method chips: writes the chosen key into the state, and recomposition
    // updates the chip colors and the reference field.
    state.value = s
}

/** Click handler of the 13sp option chips: stores the chosen value. */
internal fun setOptionText(s: String, state: MutableState<String>) {
    // Used by the currency chips: writes the currency code into the state, which also restarts the
    // rate effect keyed on it.
    state.value = s
}

@Composable
private fun cobroSummaryColumn(
    cobrar: SaldoACobrar,
    vencido: Double,
    montoState: MutableState<String>,
    montoLabel: String,
    selectedState: MutableState<String>,
) {
    // Summarizes the overdue installments, the overdue USD against the loan balance, and a tap
    // target that fills the amount field.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "${cobrar.cuotasVencidas} cuotas por pagar hasta hoy",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Debe ${Montos.usd(cobrar.vencidoUsd)} hasta hoy, de ${Montos.usd(cobrar.saldoTotalUsd)} que quedan del préstamo.",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        // The fill chip appears only when the passed overdue amount is positive.
        if (vencido > 0) {
            Spacer(Modifier.height(8.dp))
            // Tapping writes the passed overdue amount formatted for the field. The chip label
            // uses montoLabel and the selected currency as given; the two are not checked against
            // each other.
            val amt = vencido
            // Tapping fills the amount field with everything due up to today
            Surface(
                modifier = Modifier.clickable { montoState.value = MontoEscrito.paraCampo(amt) },
                shape = RoundedCornerShape(8.dp),
                color = ZionAmber,
            ) {
                Text(
                    text = "Cobrar todo hasta hoy · $montoLabel ${selectedState.value}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = ZionDarkBg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun boxedLabel13(isActive: Boolean, text: String) {
    // 13sp bold label. Active labels use the dark background color for contrast on a filled chip;
    // inactive ones use the secondary color.
    Box(
        modifier = Modifier.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (isActive) ZionDarkBg else ZionTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun boxedLabel14(isActive: Boolean, text: String) {
    // The same as the 13sp variant but at 14sp.
    Box(
        modifier = Modifier.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (isActive) ZionDarkBg else ZionTextSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun montoCobradoTexto(estado: MutableState<String>) {
    // The label shows the state's value in parentheses. Here the state is the currency, so it
    // reads like "Monto cobrado (USD)".
    Text("Monto cobrado (${estado.value})")
}

fun onMontoChange(estado: MutableState<String>, v: String) {
    // The raw text is stored as typed; parsing and checking happen only in MontoEscrito when
    // reading or saving.
    estado.value = v
}

fun onReferenciaChange(estado: MutableState<String>, v: String) {
    // The reference is stored as typed; only blankness is checked at save time.
    estado.value = v
}

fun onDoneKeyboard(keyboard: SoftwareKeyboardController?, focus: FocusManager, scope: KeyboardActionScope) {
    // The controller may be null, in which case only focus is cleared.
    keyboard?.hide()
    focus.clearFocus()
}

@Composable
fun errorTexto(estado: MutableState<String?>) {
    // A null message renders as an empty padded text rather than removing the element.
    Text(
        estado.value ?: "",
        color = zionRed,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(10.dp),
        lineHeight = 17.sp,
    )
}

@Composable
fun abonoParcialResumen(falta: Double) {
    // Shows the USD remainder as a partial-payment heading plus a prompt to agree on a date for
    // the rest.
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Abono parcial · faltan ${Montos.usd(falta)}",
            color = zionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Recíbelo y agradécelo. No te vayas sin fecha: «¿cuándo me " +
                "completa los ${Montos.usd(falta)}?»",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Checks in this order: no save in progress, a positive parsable amount, a reference for non-cash
 * methods, an installment, an agent id and a user id. The first failing check sets errorMsg and
 * returns without launching anything.
 */
fun onGuardarCobro(
    quotaId: String?,
    session: SessionManager,
    cola: ColaCobros,
    ctx: Context,
    client: PortfolioClient,
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    montoTexto: MutableState<String>,
    errorMsg: MutableState<String?>,
    metodo: MutableState<String>,
    referencia: MutableState<String>,
    moneda: MutableState<String>,
    tasaGuardada: MutableState<TasaCobroResult?>,
    apiAlta: ApiClient,
    enLineaActual: State<Boolean>,
    reciboPago: MutableState<ReciboPagoResult?>,
    colaActual: MutableState<CobroEnCola?>,
) {
    // A tap while a save is running is ignored silently, without touching errorMsg.
    if (enviando.value) return
    val monto = MontoEscrito.leer(montoTexto.value)
    // A field that does not parse, or parses to zero or less, is rejected. MontoEscrito's specific
    // reason is preferred over the generic message.
    if (monto == null || monto <= 0) {
        val detalle = MontoEscrito.errorDe(montoTexto.value)
        errorMsg.value = detalle ?: "Ingresa un monto válido."
        return
    }
    // Only the "cash" key skips the reference requirement; any other method value needs a
    // non-blank reference.
    if (metodo.value != "cash" && referencia.value.isBlank()) {
        errorMsg.value = "La referencia es obligatoria para pagos electrónicos."
        return
    }
    if (quotaId == null) { errorMsg.value = "No hay cuota activa."; return }
    // A missing agent id stops the save, because DatosCobro needs it alongside the user id.
    val agentId = session.agentId
    if (agentId == null) {
        errorMsg.value = "No se pudo identificar tu usuario de asesor. Cierra sesión y vuelve a entrar."
        return
    }
    val userId = session.userId
    // A null or blank user id is rejected; it is also the owner key that the pending-entry filter
    // compares against.
    if (userId.isNullOrBlank()) {
        errorMsg.value = "No se pudo identificar tu sesión. Cierra sesión y vuelve a entrar."
        return
    }
    // En USD no se envía tasa; en otra moneda, la tasa guardada o la de la cola.
    val tasaEfectiva = if (moneda.value == "USD") null
    else tasaGuardada.value?.efectiva ?: cola.tasaVista(moneda.value)
    // Ubicación al confirmar.
    val loc = LocationHelper.getLastKnownLocation(ctx)
    // Capturar todos los datos antes de la corrutina
    val clientId = client.id
    // The values are copied out of the form states here, so edits made while the coroutine runs do
    // not change what gets submitted.
    val clientFullName = client.fullName
    val installmentNumber = client.installmentNumber
    val clientMonto = monto
    val clientMoneda = moneda.value
    val clientMetodo = metodo.value
    // A blank reference is sent as null, whatever the method is.
    val clientReferencia = referencia.value.takeIf { it.isNotBlank() }
    val datos = DatosCobro(
        userId = userId,
        agentId = agentId,
        cuotaId = quotaId,
        clienteId = clientId,
        cliente = clientFullName,
        cuotaNumero = installmentNumber,
        monto = clientMonto,
        moneda = clientMoneda,
        forma = clientMetodo,
        referencia = clientReferencia,
        tasaVista = tasaEfectiva,
        lat = loc?.latitude,
        lng = loc?.longitude,
    )
    // procesando is raised and the old error cleared before the launch, so the button shows its
    // spinner and a repeated tap hits the early return.
    enviando.value = true
    errorMsg.value = null
    scope.launch {
        // ProcesarCobro gets the frozen data and the live connectivity state, plus the states it
        // may set to show the receipt, the voucher or an error, and is invoked on the launched
        // coroutine's scope.
        ProcesarCobro(ctx, apiAlta, datos, enLineaActual, enviando, reciboPago, colaActual, errorMsg)(this)
    }
}

@Composable
fun RowScope.botonGuardarContenido(
    tasaFalta: Boolean,
    enviando: MutableState<Boolean>,
    enLineaActual: State<Boolean>,
) {
    // While a save is running, the button shows only a spinner in the dark content color.
    if (enviando.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = zionDarkBg,
        )
    } else {
        Text(
            when {
                // A missing rate wins over the offline label, so an online currency with no usable
                // rate never reads as savable.
                tasaFalta -> "Cobro bloqueado: falta la tasa"
                // Offline, the label warns that the collection will be saved on the phone rather
                // than receipted at once.
                !enLineaActual.value -> "Guardar cobro (sin conexión)"
                else -> "Confirmar y emitir recibo"
            },
            color = zionDarkBg,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Recibo muestra 2 decimales fijos. */
fun formatTwoDecimals(v: Double): String = String.format(Locale.US, "%.2f", v)

/** Comparte el comprobante del pago aplicado por WhatsApp. */
fun shareReceiptWhatsApp(context: Context, recibo: ReciboPagoResult?, client: PortfolioClient) {
    // The 28-character rule frames the message body in the chat.
    val sep = "━".repeat(28)
    // Each field falls back when the receipt is null: the number to a dash and the client to
    // client.fullName.
    val b = mutableListOf(
        "🧾 *COMPROBANTE OFICIAL DE PAGO ZION*",
        sep,
        "*Recibo N°:* ${recibo?.numero ?: "—"}",
        "*Cliente:* ${recibo?.cliente?.nombre ?: client.fullName}"
    )
    // Un pago global puede cubrir varias cuotas: se listan todas las aplicadas.
    val aplicadas = recibo?.detalle.orEmpty()
    // With more than one applied installment, each one is listed with its applied USD amount;
    // otherwise only the single installment line is added.
    if (aplicadas.size > 1) {
        // The installment total comes from the receipt's loan data when present, else from the
        // client record.
        val total = recibo?.prestamo?.cuotasTotal ?: client.totalInstallments
        b += "*Cubre ${aplicadas.size} cuotas* (de $total):"
        for (a in aplicadas) {
            b += "   • Cuota ${a.numero ?: 0} — ${Montos.usd(a.aplicadoUsd ?: 0.0)}"
        }
    } else {
        // The single-installment line is added only when the receipt names an installment number.
        recibo?.cuota?.numero?.let { n ->
            val total = recibo.prestamo?.cuotasTotal ?: client.totalInstallments
            b += "*Cuota:* $n de $total"
        }
    }
    // Each optional receipt field adds a line only when present, so a sparse receipt gives a
    // shorter message.
    recibo?.montoLocal?.let { m -> b += "*Monto pagado:* ${Montos.conMoneda(m, recibo.moneda)}" }
    recibo?.acreditadoUsd?.let { u -> b += "*Acreditado:* ${Montos.usd(u)}" }
    // The rate line is added only for a receipt in a currency that is set and is not "USD", with
    // the market name in parentheses when known.
    recibo?.tasa?.aplicada?.let { t ->
        if (recibo.moneda != null && recibo.moneda != "USD") {
            b += "*Tasa aplicada:* ${Montos.num(t)}${recibo.tasa?.mercado?.let { " ($it)" } ?: ""}"
        }
    }
    recibo?.prestamo?.saldoRestanteUsd?.let { sr -> b += "*Saldo restante:* ${Montos.usd(sr)}" }
    recibo?.cobrador?.let { b += "*Asesor:* $it" }
    b += sep
    // The verification line is italicized with underscores and appears only when the receipt has a
    // signature.
    recibo?.firma?.let { b += "_Verificación: ${it}_" }
    b += "_Gracias por mantener tu cuenta al día con Zion._"

    // The lines are joined with newlines; the asterisks and underscores are WhatsApp's bold and
    // italic markers.
    val message = b.joinToString("\n")
    // Targeting the WhatsApp package sends the text straight there without showing an app picker.
    val waIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
        `package` = "com.whatsapp"
    }
    // Any exception from the targeted start falls back to the system chooser with the same text.
    try {
        context.startActivity(waIntent)
    } catch (_: Exception) {
        // WhatsApp no instalado: usar el selector de apps.
        val chooser = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, message) }
        // The fallback is an untargeted ACTION_SEND wrapped in a chooser titled for the receipt.
        context.startActivity(Intent.createChooser(chooser, "Compartir Recibo de Pago"))
    }
}

/**
 * Builds and shares the provisional voucher text for a queued collection, with the same
 * WhatsApp-first, chooser-fallback flow as the receipt.
 */
fun shareComprobanteProvisional(context: Context, cobro: CobroEnCola, client: PortfolioClient) {
    val sep = "━".repeat(28)
    val b = mutableListOf(
        "*COMPROBANTE PROVISIONAL DE COBRO ZION*",
        sep,
        "*Código:* ${CobrosLogica.codigoProvisional(cobro.llave)}",
        "*Cliente:* ${cobro.cliente ?: client.fullName}"
    )
    // The installment line is skipped when the queued entry's number is 0 or less.
    if (cobro.cuotaNumero > 0) {
        b += "*Cuota:* ${cobro.cuotaNumero} de ${client.totalInstallments}"
    }
    // The amount and the time come from CobrosLogica and ConexionLogica, matching what the voucher
    // screen shows.
    b += "*Monto recibido:* ${CobrosLogica.montoTexto(cobro)}"
    b += "*Hora:* ${ConexionLogica.horaLocal(cobro.cobradoAtMs)}"
    b += sep
    // The closing line states that this is not the official receipt, matching the amber notice on
    // the voucher screen.
    b += "_Este NO es el recibo oficial. El recibo numerado llega cuando el cobro se registre en el sistema de Zion._"

    val message = b.joinToString("\n")
    val whatsapp = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
        `package` = "com.whatsapp"
    }
    // Starts the WhatsApp-targeted intent first; any exception falls back to the chooser below.
    try {
        context.startActivity(whatsapp)
    } catch (_: Exception) {
        val chooser = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // The chooser title names the provisional voucher, so the collector can tell the two share
        // actions apart.
        context.startActivity(Intent.createChooser(chooser, "Compartir comprobante provisional"))
    }
}
