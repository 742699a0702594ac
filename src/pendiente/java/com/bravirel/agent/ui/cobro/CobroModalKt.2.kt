package com.bravirel.agent.ui.cobro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.ParametrosAsesor
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.data.SaldoACobrar
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.TasaCobroResult
import com.bravirel.agent.ui.agenda.CompromisoDialog
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun CobroModal(
    client: PortfolioClient,
    cuotaId: String,
    apiClient: ApiClient,
    onCobrado: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the session and the queue are built once for this dialog rather than on every
    // recomposition.
    val sessionManager = remember { SessionManager(context) }
    val cobros = remember { ColaCobros(context) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val controller = LocalSoftwareKeyboardController.current

    // Built once from the session flag when the dialog opens; a change to that flag while the
    // dialog is open is not picked up here.
    val asesor = remember { ParametrosAsesor(sessionManager.cobroMontosExactos) }
    // Cobros guardados en el teléfono (para avisar de los que siguen sin enviarse).
    val colasLista = cobros.colas.collectAsState()
    val procesando = remember { mutableStateOf(false) }
    val metodo = remember { mutableStateOf("transfer") }
    val referencia = remember { mutableStateOf("") }
    // Prefilled with the amount due in USD, since the currency starts as USD, with two decimals
    // and a dot via Locale.US whatever the device locale. Example: 12.5 becomes "12.50". A zero or
    // negative amount due leaves the field empty.
    val monto = remember { mutableStateOf(client.amountDueUsd.takeIf { it > 0 }?.let { String.format(Locale.US, "%.2f", it) } ?: "") }
    // Moneda del cobro y su tasa.
    val monedas = remember { asesor.monedasDeCobro() }
    // The currency always starts at USD, whatever options monedas holds.
    val moneda = remember { mutableStateOf("USD") }
    val tasa = remember { mutableStateOf<TasaCobroResult?>(null) }
    val consultandoTasa = remember { mutableStateOf(false) }
    val errorTasa = remember { mutableStateOf<String?>(null) }
    // Sin conexión: el cobrador escribe el monto en la moneda en que lo recibe.
    val sinConexionTasa = remember { mutableStateOf(false) }
    val reciboPago = remember { mutableStateOf<ReciboPagoResult?>(null) }
    // Cobro recién guardado en la cola: pantalla de comprobante provisional.
    val colaActual = remember { mutableStateOf<CobroEnCola?>(null) }
    // derivedStateOf recomputes only when a snapshot state it reads changes, such as
    // cobros.conectado. Reading the clock does not by itself trigger a new value; the time is
    // sampled whenever a recompute happens.
    val hayConexion = remember {
        derivedStateOf {
            ConexionLogica.hayConexionApi(cobros.conectado.value, cobros.ultimoCambioMs, System.currentTimeMillis())
        }
    }
    val saldo = remember { mutableStateOf<SaldoACobrar?>(null) }
    // Mensaje de confirmación del compromiso guardado.
    val avisoCompromiso = remember { mutableStateOf<String?>(null) }
    val mostrarCompromiso = remember { mutableStateOf(false) }

    // The dialog shows one of three screens, checked in this order: the server receipt, the
    // provisional queued receipt, then the entry form. Setting reciboPago or colaActual is what
    // moves the user off the form.
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth()) {
            if (reciboPago.value != null) {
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
                        Column(modifier = Modifier.padding(12.dp)) {
                            reciboPago.value?.let { recibo ->
                                Text(recibo.correlativoMostrado, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = ZionCyan, textAlign = TextAlign.Center)
                                // The receipt count appears only when more than one receipt was
                                // issued.
                                if (recibo.recibosEmitidos.size > 1) {
                                    Text(
                                        "${recibo.recibosEmitidos.size} recibos emitidos",
                                        fontSize = 12.sp, fontWeight = FontWeight.Medium, color = ZionCyan,
                                        textAlign = TextAlign.Center
                                    )
                                }
                                // The fiscal reference block is skipped when it is null or empty.
                                if (!recibo.referenciaFiscal.isNullOrEmpty()) {
                                    Text("Ref. fiscal asignada:", fontSize = 12.sp, color = ZionTextSecondary, textAlign = TextAlign.Center)
                                    Text(recibo.referenciaFiscal, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = ZionTextPrimary, textAlign = TextAlign.Center)
                                }
                            }
                        }
                    }
                    // With no credited amount on the receipt, 0.0 is shown and used.
                    val acreditado = reciboPago.value?.acreditadoUsd ?: 0.0
                    Text(
                        text = "Cliente: ${reciboPago.value?.cliente?.nombre ?: client.fullName}" +
                            "\nMonto acreditado: ${Montos.num(acreditado)} USD",
                        fontSize = 14.sp, color = ZionTextSecondary, textAlign = TextAlign.Center
                    )
                    val detalle = reciboPago.value?.detalle ?: emptyList()
                    // The per-installment breakdown appears only when the payment was spread
                    // across more than one installment.
                    if (detalle.size > 1) {
                        Spacer(modifier = Modifier.height(14.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ZionDarkBg
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    "Aplicado por cuota",
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ZionTextSecondary
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                detalle.forEachIndexed { i, item ->
                                    if (i > 0) Divider(color = ZionCardBorder)
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 6.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // A missing installment number shows a dash.
                                        Text(
                                            "Cuota #${item.number ?: "—"}",
                                            fontSize = 13.sp, color = ZionTextPrimary
                                        )
                                        Text(
                                            Montos.numConSigno(item.appliedUsd),
                                            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ZionCyan
                                        )
                                    }
                                }
                            }
                        }
                    }
                    val cobrar = saldo.value
                    // Remaining debt after this payment is the overdue total when it is above half
                    // a cent, otherwise the client's amount due, minus what the server credited.
                    // Example: 45.00 overdue with 30.00 credited gives 15.00. The 0.009 check
                    // hides leftovers below one cent.
                    val deuda = (if (cobrar != null) {
                        (cobrar.vencidoUsd.takeIf { it > 0.005 } ?: client.amountDueUsd)
                    } else client.amountDueUsd) - (reciboPago.value?.acreditadoUsd ?: 0.0)
                    // The amber box and its Compromiso button disappear once a commitment message
                    // is stored, so the same debt is not offered twice.
                    if (deuda > 0.009 && avisoCompromiso.value == null) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = ZionAmber.copy(alpha = 0.12f)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text("Queda saldo por cobrar: ${Montos.num(deuda)} USD", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ZionAmber)
                                Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedButton(
                                        onClick = { mostrarCompromiso.value = true },
                                        shape = RoundedCornerShape(10.dp),
                                        border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.55f)),
                                        colors = ButtonDefaults.outlinedButtonColors(contentColor = ZionCyan)
                                    ) { Text("Compromiso", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                                }
                            }
                        }
                    }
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
                        // Both callbacks close the commitment dialog; only the second stores its
                        // message, which swaps the amber debt box for the green notice. The debt
                        // passed is the remainder computed above, and the payment id may be null.
                        CompromisoDialog(
                            client.id, client.fullName, deuda,
                            reciboPago.value?.paymentId, apiClient,
                            { mostrarCompromiso.value = false }
                        ) { mensaje ->
                            mostrarCompromiso.value = false
                            avisoCompromiso.value = mensaje
                        }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = { guardarRecibo(context, client, reciboPago.value) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionGreen),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Guardar recibo (imagen)") }
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = {
                            onCobrado()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Cerrar y ver en agenda") }
                }
            } else if (colaActual.value != null) {
                // Cobro guardado en el teléfono: comprobante provisional.
                val cola = colaActual.value!!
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
                    // On this screen an active connection means the server call returned no
                    // receipt, so the text differs from the plain offline case.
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
                        Column(modifier = Modifier.padding(12.dp)) {
                            colaResumen(cola)
                        }
                    }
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
                        color = ZionAmber.copy(alpha = 0.12f)
                    ) {
                        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Cola pendiente de envío", fontSize = 12.sp, color = ZionTextSecondary)
                        }
                    }
                    CobrosLogica.notaDeEspera(cola)?.let { nota ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            nota,
                            fontSize = 12.sp, color = ZionTextSecondary,
                            lineHeight = 17.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                        onClick = { guardarCola(context, cola, client) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionGreen),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Guardar comprobante (imagen)") }
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = {
                            onCobrado()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Cerrar") }
                }
            } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.Start
            ) {
            // Only this inner column scrolls. weight with fill = false lets it shrink to its
            // content, so the amount field, messages and confirm button below stay on screen
            // however long the form grows.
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
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Cerrar", tint = ZionTextSecondary) }
                }

                Divider(modifier = Modifier.padding(vertical = 12.dp), color = ZionCardBorder)

                // Aviso: este cliente ya tiene cobros guardados en este teléfono que
                // siguen sin enviarse. Se muestra sin bloquear ni ocultar el formulario.
                val pendientesDeEste = colasLista.value.filter {
                    // Counts only queued payments for this installment that belong to the
                    // signed-in user and are still unsent; queued payments of another user on the
                    // same phone are left out.
                    it.cuotaId == cuotaId && it.dueno == sessionManager.userId && CobrosLogica.estaSinEnviar(it)
                }
                if (pendientesDeEste.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = ZionAmber.copy(alpha = 0.12f)
                    ) { notaColaPendiente(pendientesDeEste) }
                    Spacer(modifier = Modifier.height(10.dp))
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = ZionDarkBg)
                ) {
                    cardResumen(client)
                }

                // Varias cuotas vencidas: ofrece cargar el total de una vez.
                saldo.value?.let { cobrar ->
                    if (cobrar.cuotasVencidas > 1) {
                        // The shortcut is offered only when more than one installment is overdue.
                        Spacer(modifier = Modifier.height(10.dp))
                        // En USD, la deuda vencida; en otra moneda, su equivalente con la tasa actual.
                        val importe = if (moneda.value == "USD") cobrar.vencidoUsd
                            else cobrar.vencidoUsd * (tasa.value?.efectiva ?: 0.0)
                        // The importe above is the overdue USD total as is, or times the effective
                        // rate for another currency, and 0.0 while no rate is loaded. Example: 40
                        // USD overdue at 36.5 gives 1460.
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
                                // The check mark shows only when the typed amount parses to
                                // exactly importe. Tapping the green row writes the formatted text
                                // importeFmt into the amount field.
                                val cargadoPrefijo =
                                    if (MontoEscrito.leer(monto.value) == importe) "✓  "
                                    else ""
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
                        // Shown only when this installment is not the oldest unpaid one and the
                        // oldest has a known number.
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
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    monedas.forEach { opcion ->
                        val seleccionada = moneda.value == opcion
                        // Each currency chip takes an equal share of the row width through
                        // weight(1f).
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { moneda.value = opcion },
                            shape = RoundedCornerShape(8.dp),
                            color = if (seleccionada) ZionCyan else ZionDarkBg,
                            border = if (seleccionada) null else BorderStroke(1.dp, ZionCardBorder)
                        ) {
                            monedaChip(seleccionada, opcion)
                        }
                    }
                }
                if (moneda.value != "USD") {
                    Spacer(modifier = Modifier.height(10.dp))
                    // Branch order matters: offline mode wins over a rate query in progress, which
                    // wins over an error, which wins over a loaded rate. With none of these set,
                    // nothing is shown.
                    when {
                        sinConexionTasa.value -> {
                            // The last rate seen on this phone is shown for reference only; it is
                            // not used to compute or send the amount.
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
                        errorTasa.value != null -> Text(errorTasa.value ?: "", color = ZionRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        tasa.value != null -> {
                            val t = tasa.value!!
                            // diferencial is a fraction, shown as a percent with one decimal and a
                            // comma separator. Example: 0.035 becomes " + 3,5 %". A zero or
                            // negative value adds nothing.
                            val diff = if (t.diferencial > 0) " + ${String.format(Locale.US, "%.1f", t.diferencial * 100).replace(".", ",")} % del Master Hub" else ""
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
                    // "cash" and "transfer" are the values sent and queued; the Spanish labels are
                    // for display only. metodo starts at "transfer", so a reference is asked for
                    // by default.
                    listOf("cash" to "Efectivo", "transfer" to "Transferencia / Móvil").forEach { (clave, etiqueta) ->
                        val seleccionado = metodo.value == clave
                        // Each method chip takes an equal share of the row width through
                        // weight(1f).
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { metodo.value = clave },
                            shape = RoundedCornerShape(8.dp),
                            color = if (seleccionado) ZionCyan else ZionDarkBg,
                            border = if (seleccionado) null else BorderStroke(1.dp, ZionCardBorder)
                        ) {
                            metodoChip(seleccionado, etiqueta)
                        }
                    }
                }

                // The reference field is hidden for cash, and the confirm check skips the
                // reference for cash as well.
                if (metodo.value != "cash") {
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = referencia.value,
                        onValueChange = { referencia.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Referencia del pago") },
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
            OutlinedTextField(
                value = monto.value,
                onValueChange = { monto.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Monto a cobrar (${moneda.value})") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    controller?.hide()
                    focusManager.clearFocus()
                }),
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
            // The debt is expressed in the chosen currency so it is compared with the typed amount
            // in the same unit. With no rate loaded it becomes 0.0. Example: 50 USD due at rate 40
            // gives 2000 to compare against.
            val deudaParcialUsd = if (moneda.value == "USD") client.amountDueUsd
                else client.amountDueUsd * (tasa.value?.efectiva ?: 0.0)
            if (montoParcialUsd != null && asesor.esAbonoParcial(montoParcialUsd, deudaParcialUsd)) {
                // Converts the typed amount back to USD before subtracting. Example: 1000 typed at
                // rate 40 with 50 USD due leaves 50 - 25 = 25 USD. Without a rate the divisor
                // falls back to 1.0.
                val restanteUsd = client.amountDueUsd - (
                    if (moneda.value == "USD") montoParcialUsd
                    else montoParcialUsd / (tasa.value?.efectiva ?: 1.0))
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = ZionAmber.copy(alpha = 0.12f)
                ) {
                    Text(
                        "Pago parcial: con esto queda un saldo de ${Montos.num(restanteUsd)} USD.",
                        modifier = Modifier.padding(10.dp),
                        color = ZionAmber, fontSize = 12.sp, lineHeight = 17.sp
                    )
                }
            }

            // Error del último intento de registro.
            if (error.value != null) {
                // The error stays visible until the next tap on the confirm button clears it.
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
            // The summary line is built from the raw typed text and the chosen currency, so it
            // follows every keystroke.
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
            // tasaNoDisponible blocks confirmation in a non-USD currency until a rate has loaded,
            // has no error and is marked available. Offline mode skips this check, because the
            // collector then types the amount received without a live rate.
            val puedeConfirmar = !procesando.value && !tasaNoDisponible
            Button(
                onClick = {
                    error.value = null
                    val montoLeido = MontoEscrito.leer(monto.value)
                    if (montoLeido == null || montoLeido <= 0) {
                        // Checks run in this order and stop at the first failure: an amount that
                        // parses and is above zero, then a reference for any method other than
                        // cash. The previous error is cleared first, so an old message does not
                        // linger after a tap that passes.
                        error.value = "Ingresa un monto válido."
                    } else if (metodo.value != "cash" && referencia.value.isBlank()) {
                        error.value = "Ingresa el nº de referencia del pago."
                    } else {
                        // Set before launching so the button is disabled and shows the saving
                        // label while the call is in flight.
                        procesando.value = true
                        // USD payments send no rate. For other currencies this is the effective
                        // rate on screen, which can be null in offline mode, where the hint says
                        // the amount is converted later at that day's rate.
                        val tasaCobro = if (moneda.value == "USD") null else tasa.value?.efectiva
                        // The server is tried only when hayConexion is true at the moment of the
                        // tap. A null receipt, whether from no connection or from a call that
                        // returned nothing, sends the payment to the phone queue instead.
                        scope.launch {
                            // Con red se registra en el servidor; si no, queda en la cola del teléfono.
                            val recibo = if (hayConexion.value) {
                                apiClient.registrarCobro(
                                    cuotaId, montoLeido, moneda.value, tasaCobro,
                                    metodo.value, referencia.value.trim()
                                )
                            } else null
                            if (recibo != null) {
                                // Setting the receipt switches the dialog to the official receipt
                                // screen on the next recomposition.
                                reciboPago.value = recibo
                            } else {
                                // The queued entry becomes colaActual, which switches the dialog
                                // to the provisional receipt screen.
                                colaActual.value = cobros.encolar(
                                    context = context,
                                    cuotaId = cuotaId,
                                    dueno = sessionManager.userId,
                                    cliente = client.fullName,
                                    monto = montoLeido,
                                    moneda = moneda.value,
                                    tasa = tasaCobro,
                                    metodo = metodo.value,
                                    referencia = referencia.value.trim()
                                )
                            }
                            // Cleared after both paths, so the form's button becomes usable again
                            // if neither receipt screen takes over.
                            procesando.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = puedeConfirmar,
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                shape = RoundedCornerShape(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Label priority: saving, then waiting for the rate, then offline save, then
                    // online registration.
                    if (procesando.value) {
                        CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Guardando...", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    } else if (tasaNoDisponible) {
                        Text("Espera la tasa del día", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    } else if (!hayConexion.value) {
                        Text("Guardar", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    } else {
                        Text("Registrar cobro", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }
            }
            }
        }
    }
}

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
