/*
 * Lists the reported payments waiting for the advisor, each with a review button and, when a phone
 * number exists, a call button. Review opens RevisarPagoDialog, which loads a USD preview and
 * sends a confirmation or rejection; it returns the action and the server response to the card. If
 * a confirmation leaves a remainder above 0.004, the card opens CompromisoRestoDialog to record
 * the client's promise to pay it; otherwise it sets a result notice and calls onCambio. The states
 * revisando and conResto decide which dialog is on screen, and each one is cleared before the next
 * step runs.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.FichaDelPais
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PagoReportado
import com.bravirel.agent.data.ParametrosDelAsesor
import com.bravirel.agent.data.RespuestaResolverPago
import com.bravirel.agent.ui.agenda.Chip
import com.bravirel.agent.ui.agenda.hora12
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Los pagos que reportaron los clientes de la cartera, por confirmar: se
 * revisan con la vista previa de cómo se aplican, y se confirman con la
 * referencia o se rechazan con el motivo. Si al confirmar queda un resto de la
 * cuota, se ofrece comprometer al cliente a pagarlo. [onCambio] al terminar.
 */
@Composable
fun PagosReportadosCard(apiClient: ApiClient, pagos: List<PagoReportado>, onCambio: () -> Unit) {
    val ctx = LocalContext.current
    // Non-null while a payment's review dialog is open.
    var revisando by remember { mutableStateOf<PagoReportado?>(null) }
    // Set only after a confirmation that leaves a remainder; it holds the payment id, client name
    // and amount for the promise dialog.
    var conResto by remember { mutableStateOf<ReporteConResto?>(null) }
    // Last result message. It also keeps the card drawn after the parent reloads with an empty
    // list, so the confirmation stays visible.
    var aviso by remember { mutableStateOf<String?>(null) }

    // With no payments and no notice, the card draws nothing at all.
    if (pagos.isNotEmpty() || aviso != null) Surface(
        shape = RoundedCornerShape(14.dp), color = ZionCardBg, border = BorderStroke(1.dp, ZionAmber),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            aviso?.let { Text(it, fontSize = 13.sp, color = ZionGreen, fontWeight = FontWeight.Bold) }
            if (pagos.isNotEmpty()) {
                Text("Pagos por confirmar", fontSize = 14.sp, color = ZionAmber, fontWeight = FontWeight.ExtraBold)
            }
            pagos.forEach { p ->
                Text(p.cliente ?: "Cliente de tu cartera", fontSize = 14.sp, color = ZionTextPrimary,
                    fontWeight = FontWeight.Bold)
                Text(lineaDelPago(p), fontSize = 12.sp, color = ZionTextSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only one payment can be under review at a time; opening another replaces it.
                    Button(
                        onClick = { revisando = p },
                        colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                        content = ComposableSingletonsPagosReportadosCard.textoRevisarPago,
                    )
                    if (!p.telefono.isNullOrBlank()) OutlinedButton(
                        onClick = { Llamar.marcar(ctx, p.telefono) },
                        content = ComposableSingletonsPagosReportadosCard.iconoYTextoLlamar,
                    )
                }
            }
        }
    }

    revisando?.let { p ->
        RevisarPagoDialog(apiClient, p, onCerrar = { revisando = null }) { accion, r ->
            revisando = null
            // The remainder comes from the response detail. The 0.004 threshold treats rounding
            // leftovers as paid in full: 0.003 goes straight to «Pago confirmado.», while 0.01
            // opens the promise dialog. A rejection never opens that dialog.
            val resto = CompromisoDelResto.resto(r.detalle)
            if (accion == CONFIRMAR && resto > 0.004) {
                // onCambio is not called on this path; it waits until the promise dialog closes. A
                // null client name becomes an empty string here.
                conResto = ReporteConResto(p.id, p.cliente.orEmpty(), resto)
            } else {
                aviso = if (accion == CONFIRMAR) "Pago confirmado." else "Pago rechazado."
                onCambio()
            }
        }
    }
    conResto?.let { c ->
        CompromisoRestoDialog(apiClient, c, onCerrar = { conResto = null; aviso = "Pago confirmado."; onCambio() }) {
            conResto = null
            // The message handed to onRegistrado replaces the notice.
            aviso = it
            onCambio()
        }
    }
}

/** "3.750,00 USD por pago inmediato · ref. 0123" */
private fun lineaDelPago(p: PagoReportado) =
    "${VistaPreviaPagoTexto.monto(p.monto)} ${p.moneda} por ${p.formaTexto}" +
        (p.referencia?.takeIf { it.isNotBlank() }?.let { " · ref. $it" } ?: "")

/**
 * Reviews one reported payment and resolves it on the server as confirmed or rejected.
 */
@Composable
private fun RevisarPagoDialog(
    apiClient: ApiClient,
    p: PagoReportado,
    onCerrar: () -> Unit,
    onResuelto: (accion: String, RespuestaResolverPago) -> Unit,
) {
    val alcance = rememberCoroutineScope()
    // Stays null when there is no loan, the currency is not USD, or the preview fails; the screen
    // then omits the summary lines and builds the button text without a preview.
    var vista by remember { mutableStateOf<VistaPreviaPago?>(null) }
    // Starts with the reference the client reported, so the advisor can confirm it unchanged.
    var referencia by remember { mutableStateOf(p.referencia.orEmpty()) }
    var motivo by remember { mutableStateOf("") }
    // While a request is running, both actions, «Cerrar» and dismissal are disabled.
    var enviando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // La vista previa es en USD: solo para un pago reportado en USD.
    LaunchedEffect(p.id) {
        // Keyed on the payment id, so the preview loads once per payment shown.
        if (p.loanId != null && p.moneda == "USD") vista = apiClient.fetchVistaPreviaPago(p.loanId, p.monto).getOrNull()
    }

    // Only the field that matches the action is sent: motivo on a rejection and referencia on a
    // confirmation, with the other one null. A response with success false shows the server's
    // motivo, or a default text, and keeps the dialog open.
    fun resolver(accion: String) {
        enviando = true
        error = null
        alcance.launch {
            apiClient.resolverPagoReportado(
                p.id, accion,
                motivo = motivo.takeIf { accion == RECHAZAR },
                referencia = referencia.takeIf { accion == CONFIRMAR },
            ).onSuccess { r ->
                if (r.success) onResuelto(accion, r) else error = r.motivo ?: "No se pudo resolver el pago"
            }.onFailure { error = it.message ?: "No se pudo resolver el pago" }
            // Reached after either outcome, so a failed request lets the advisor try again.
            enviando = false
        }
    }

    // Dismissal is ignored while a request is in flight.
    ZionDialogo(onDismissRequest = { if (!enviando) onCerrar() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(p.cliente ?: "Cliente de tu cartera", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onBackground)
                Text(lineaDelPago(p), fontSize = 13.sp, color = ZionCyan, fontWeight = FontWeight.Bold)
                p.nota?.takeIf { it.isNotBlank() }?.let { Text("«$it»", fontSize = 12.sp, color = ZionTextSecondary) }
                Text("Saldo por cobrar del crédito: ${Montos.usd(p.saldoPorCobrarUsd)}", fontSize = 12.sp,
                    color = ZionTextSecondary)
                vista?.let { v ->
                    VistaPreviaPagoTexto.lineasResumen(v).forEach { Text(it, fontSize = 12.sp, color = ZionTextPrimary) }
                    VistaPreviaPagoTexto.avisoAdelanto(v)?.let { Text(it, fontSize = 12.sp, color = ZionAmber) }
                    VistaPreviaPagoTexto.avisoSobrante(v)?.let { Text(it, fontSize = 12.sp, color = ZionRed) }
                }
                // The reference is capped at 60 characters and the reason at 200.
                OutlinedTextField(
                    value = referencia, onValueChange = { referencia = it.take(60) },
                    label = ComposableSingletonsPagosReportadosCard.textoReferencia,
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { resolver(CONFIRMAR) }, enabled = !enviando, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                ) {
                    // The label comes from the amount, the currency and the preview, which may be
                    // null.
                    Text(VistaPreviaPagoTexto.textoBoton(p.monto, p.moneda, vista), color = ZionDarkBg,
                        fontWeight = FontWeight.ExtraBold)
                }
                OutlinedTextField(
                    value = motivo, onValueChange = { motivo = it.take(200) },
                    label = ComposableSingletonsPagosReportadosCard.textoMotivoQueVeElCliente,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Rejecting also requires a non-blank reason, since the client sees it.
                OutlinedButton(
                    onClick = { resolver(RECHAZAR) }, enabled = !enviando && motivo.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, ZionRed),
                ) { Text("RECHAZAR", color = ZionRed, fontWeight = FontWeight.Bold) }
                error?.let { Text(it, fontSize = 12.sp, color = ZionRed) }
                TextButton(onClick = onCerrar, enabled = !enviando,
                    content = ComposableSingletonsPagosReportadosCard.textoCerrar)
            }
        }
    }
}

/** El compromiso del cliente de pagar el [ReporteConResto.resto]: monto, día, hora y nota. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CompromisoRestoDialog(
    apiClient: ApiClient,
    c: ReporteConResto,
    onCerrar: () -> Unit,
    onRegistrado: (String) -> Unit,
) {
    // Schedules the remainder promise in the advisor's time zone, offering only the days and hours
    // that CompromisoDelResto allows.
    val ctx = LocalContext.current
    val alcance = rememberCoroutineScope()
    val uid = apiClient.sessionManager.userId
    // The advisor's parameters are read once when the dialog opens; they limit the allowed days
    // and hours.
    val parametros = remember { ParametrosDelAsesor.leer(ctx, uid) }
    val horas = remember { CompromisoDelResto.horasDe(parametros) }
    // La hora del compromiso es la del país del asesor.
    val zona = remember {
        // An invalid zone ID makes ZoneId.of throw; runCatching turns that into null, so the
        // system zone is used, as it is when there is no country sheet or zone.
        FichaDelPais.leer(ctx, uid)?.zonaHoraria?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()
    }
    // The moment is captured once, so the offered days and hours do not change while the dialog
    // stays open.
    val ahora = remember { LocalDateTime.now(zona) }
    // The first allowed day is preselected; with no days, dia stays null and registering is
    // disabled.
    val dias = remember { CompromisoDelResto.dias(ahora, parametros.compromisoMaxDias, horas) }
    var montoTxt by remember { mutableStateOf(MontoEscrito.paraCampo(c.resto)) }
    var dia by remember { mutableStateOf<LocalDate?>(dias.firstOrNull()) }
    // No hour is preselected, so the advisor must choose one.
    var hora by remember { mutableStateOf<LocalTime?>(null) }
    // These are kept as MutableState objects, not delegated variables, because registrarCompromiso
    // receives them and writes enviando and error back.
    val nota = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Text that cannot be parsed counts as 0.0, which disables the register button.
    val monto = MontoEscrito.leer(montoTxt) ?: 0.0
    // Recomputed on every recomposition for the chosen day; it is empty when no day is selected.
    val horasDelDia = dia?.let { CompromisoDelResto.horasDisponibles(it, ahora, horas) }.orEmpty()

    ZionDialogo(onDismissRequest = { if (!enviando.value) onCerrar() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Compromiso por el resto", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onBackground)
                Text("${c.cliente.ifBlank { "El cliente" }} aún debe ${Montos.usd(c.resto)} de la cuota.",
                    fontSize = 13.sp, color = ZionCyan, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = montoTxt,
                    onValueChange = { montoTxt = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(9) },
                    label = ComposableSingletonsPagosReportadosCard.textoMontoDelCompromisoUsd,
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    dias.forEach { d ->
                        Chip(MiEquipoLogica.etiquetaDia(d.toString(), ahora.toLocalDate().toString()), d == dia) {
                            dia = d
                            hora = null
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chips are labelled by the whole hour only.
                    horasDelDia.forEach { h -> Chip(hora12(h.hour), h == hora) { hora = h } }
                }
                OutlinedTextField(
                    value = nota.value, onValueChange = { nota.value = it.take(300) },
                    label = ComposableSingletonsPagosReportadosCard.textoNotaOpcional,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error.value.isNotBlank()) Text(error.value, fontSize = 12.sp, color = ZionRed)
                Button(
                    onClick = {
                        enviando.value = true
                        error.value = ""
                        alcance.launch {
                            // The non-null assertions rely on the enabled condition, which
                            // requires a day and an hour before the click is possible.
                            registrarCompromiso(apiClient, c, monto, dia!!, hora!!, zona, nota, ahora, enviando, error,
                                onRegistrado)
                        }
                    },
                    enabled = monto > 0 && dia != null && hora != null && !enviando.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                ) { Text("REGISTRAR COMPROMISO", color = ZionDarkBg, fontWeight = FontWeight.ExtraBold) }
                // «Ahora no» goes through onCerrar, so the card still reports the payment as
                // confirmed.
                TextButton(onClick = onCerrar, enabled = !enviando.value,
                    content = ComposableSingletonsPagosReportadosCard.textoAhoraNo)
            }
        }
    }
}

/**
 * These strings are sent to the server as the action and compared in the card to pick the result
 * path.
 */
private const val CONFIRMAR = "confirmar"
private const val RECHAZAR = "rechazar"
