package com.bravirel.agent.ui.cobro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.FichaDelPais
import com.bravirel.agent.data.MonedasDeCobro
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.ParametrosDelAsesor
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.SaldoACobrar
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.TasaCobroResult
import com.bravirel.agent.ui.comun.rememberHayInternet
import kotlinx.coroutines.launch

/**
 * Modal de cobro: el cliente puede pagar en cualquiera de las monedas
 * ofrecidas; fuera de USD el monto se calcula con la tasa del backend o,
 * sin conexión, con la tasa guardada en la cola de cobros.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CobroModal(
    client: PortfolioClient,
    apiClient: ApiClient,
    sessionManager: SessionManager,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Parámetros propios del asesor.
    val params = remember {
        // remember has no key, so this is read once while the modal stays composed. A later change
        // to userId is not picked up here or in monedas.
        ParametrosDelAsesor.leer(ctx, sessionManager.userId)
    }

    var selectedCurrency by remember { mutableStateOf("USD") }
    // Monedas ofrecidas según la moneda del país del asesor.
    val monedas = remember {
        MonedasDeCobro.opciones(FichaDelPais.leer(ctx, sessionManager.userId)?.moneda)
    }
    var paymentMethod by remember { mutableStateOf("cash") }
    // El campo arranca con el saldo en formato locale-independiente.
    var amountText by remember { mutableStateOf(MontoEscrito.paraCampo(client.amountDueUsd)) }
    var referenceText by remember { mutableStateOf("") }
    var isFetchingRate by remember { mutableStateOf(false) }
    var tasaResult by remember { mutableStateOf<TasaCobroResult?>(null) }
    var rateError by remember { mutableStateOf<String?>(null) }
    // Saldo neto a cobrar informado por el backend.
    var saldo by remember { mutableStateOf<SaldoACobrar?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    var processingError by remember { mutableStateOf<String?>(null) }
    var dialogError by remember { mutableStateOf<String?>(null) }
    var pendingError by remember { mutableStateOf<String?>(null) }

    // Estado reactivo de conexión: cada cambio de red recompone.
    val hayInternet by rememberHayInternet()

    // Cola de cobros: observar para mostrar ítems en cola.
    val cola = remember { ColaCobros.de(ctx) }
    val itemsEnCola by cola.items.collectAsState()

    // Indica que la tasa no pudo refrescarse por falta de conexión.
    var tasaSinConexion by remember { mutableStateOf(false) }

    // Guard ante doble-tap en el botón de confirmar.
    var isConfirmed by remember { mutableStateOf(false) }

    var selectedItem by remember { mutableStateOf<ColaCobros.Item?>(null) }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val installmentId = client.installmentId
    val formattedDueUsd = remember(client.amountDueUsd) { MontoEscrito.paraCampo(client.amountDueUsd) }

    // Without an installment no balance is requested. A balance that is not disponible leaves
    // saldo null.
    LaunchedEffect(installmentId) {
        val instId = installmentId ?: return@LaunchedEffect
        apiClient.getSaldoACobrar(instId).onSuccess { saldoACobrar ->
            if (saldoACobrar.disponible) saldo = saldoACobrar
        }
    }

    // Con conexión, refresca los límites de envío de cobros.
    LaunchedEffect(hayInternet) {
        // Limits are refreshed on first composition when online and again each time the connection
        // returns.
        if (hayInternet) {
            EnvioCobros.refrescarLimites(ctx, apiClient)
        }
    }

    // Cualquier cambio de moneda, método o monto limpia el error de proceso.
    LaunchedEffect(selectedCurrency, paymentMethod, amountText) {
        processingError = null
    }

    // Fetch tasa + cálculo de monto equivalente al cambiar moneda o conexión.
    LaunchedEffect(selectedCurrency, selectedCurrency == "USD" || hayInternet) {
        // The second key flips only when leaving or returning to USD, or when connectivity changes
        // while a non-USD currency is chosen. Network changes never re-run this while USD is
        // selected. USD, or a missing installment, resets the field to the full USD due and
        // discards any typed edits.
        if (selectedCurrency == "USD" || installmentId == null) {
            tasaResult = null
            rateError = null
            tasaSinConexion = false
            amountText = formattedDueUsd
            return@LaunchedEffect
        }
        // Sin internet se usa la tasa guardada en la cola para la moneda elegida.
        if (!hayInternet) {
            tasaResult = null
            rateError = null
            tasaSinConexion = true
            isFetchingRate = false
            // The offline amount is the USD due times the stored rate, e.g. 25.0 × 36.5 = 912.5.
            // With no stored rate the field is blanked, which parses to 0 and keeps submit
            // disabled.
            val m = cola.tasaVista(selectedCurrency)
            amountText = when (m) {
                null -> ""
                else -> MontoEscrito.paraCampo(client.amountDueUsd * m)
            }
            return@LaunchedEffect
        }
        tasaSinConexion = false
        isFetchingRate = true
        rateError = null
        scope.launch {
            // getTasaCobro already returns a Result. getOrElse flattens it, so a thrown exception
            // and a failed call both reach onFailure below.
            val result = runCatching {
                apiClient.getTasaCobro(installmentId, selectedCurrency)
            }.getOrElse { e ->
                Result.failure(e)
            }
            isFetchingRate = false
            result
                .onSuccess { r ->
                    cola.confirmarTasa(selectedCurrency, r.rateApplied)
                    tasaResult = r
                    amountText = MontoEscrito.paraCampo(r.amountEquivalent)
                }
                .onFailure {
                    tasaResult = null
                    rateError = "No se pudo obtener la tasa"
                    // A blank amount parses to 0, so submit stays disabled until the user types a
                    // value or a later fetch succeeds.
                    amountText = ""
                }
        }
    }

    // usePlatformDefaultWidth false lets the card span the screen width minus its own 16 dp
    // horizontal padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val amount = amountText.toDoubleOrNull() ?: 0.0
        // A non-USD currency needs a fetched rate that is not zero. Any processingError also
        // blocks submission until the effect watching currency, method and amount clears it.
        val isValid =
            amount > 0 &&
                processingError == null &&
                (
                    selectedCurrency == "USD" ||
                        (
                            tasaResult != null &&
                                tasaResult?.rateApplied != 0.0
                        )
                    )
        // isConfirmed stays true after success. Only a failure or a new currency choice clears it.
        val canSubmit = isValid && !isSubmitting && !isConfirmed

        Card(
            shape = RoundedCornerShape(16.dp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Registrar cobro", fontWeight = FontWeight.SemiBold)

                dialogError?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                pendingError?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing tasaResult on tap makes a non-USD choice invalid at once, before
                    // the rate effect starts a new fetch.
                    monedas.forEach { opt ->
                        FilterChip(
                            selected = selectedCurrency == opt.currency,
                            onClick = {
                                selectedCurrency = opt.currency
                                // Re-elegir moneda limpia avisos y la tasa anterior.
                                dialogError = null
                                rateError = null
                                isConfirmed = false
                                tasaResult = null
                            },
                            label = { Text("${opt.currency} ${opt.symbol}") },
                        )
                    }
                }

                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = { Text("Monto") },
                    enabled = !isFetchingRate,
                    modifier = Modifier.fillMaxWidth(),
                )
                rateError?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                if (tasaSinConexion) {
                    Text("Sin conexión", style = MaterialTheme.typography.bodySmall)
                }

                OutlinedTextField(
                    value = referenceText,
                    onValueChange = { referenceText = it },
                    label = { Text("Referencia") },
                    modifier = Modifier.fillMaxWidth(),
                )

                processingError?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }

                Button(
                    onClick = {
                        if (!isValid || isSubmitting || isConfirmed) {
                            return@Button
                        }
                        isConfirmed = true
                        isSubmitting = true
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        scope.launch {
                            val resultado = EnvioCobros.registrar(
                                context = ctx,
                                apiClient = apiClient,
                                cola = cola,
                                sessionManager = sessionManager,
                                installmentId = installmentId,
                                monto = amount,
                                moneda = selectedCurrency,
                                metodo = paymentMethod,
                                referencia = referenceText,
                                hayInternet = hayInternet,
                            )
                            isSubmitting = false
                            resultado
                                .onSuccess { onPaymentSuccess() }
                                .onFailure { e ->
                                    isConfirmed = false
                                    processingError = e.message
                                }
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (isSubmitting) "Guardando..." else "Confirmar y registrar")
                }

                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancelar")
                }
            }
        }
    }
}
