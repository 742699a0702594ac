/*
 * Shows a dialog with the full receipt of one collected payment. DetalleCobroDialog loads the
 * receipt through ApiClient in a LaunchedEffect keyed on the payment id and a retry counter, then
 * shows one of three states: a spinner, an error with a retry button, or the receipt.
 * ContenidoDetalle lays the receipt out as sections, using Seccion for headers and Fila for
 * label/value rows, and skips optional fields that are null or blank. fechaLocal formats the
 * receipt timestamp in the device time zone and falls back to a trimmed raw string.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.ui.comun.ZionDialogo
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Detalle desplegable de un cobro: el recibo completo —monto en USD con
 * su equivalente en la moneda local, forma de pago, referencia, cliente,
 * préstamo y la cuota/aplicación.
 *
 * [paymentId] es el id del pago cuyo recibo se carga con [ApiClient.getReciboPago].
 */
@Composable
fun DetalleCobroDialog(
    paymentId: String,
    apiClient: ApiClient,
    onCerrar: () -> Unit,
) {
    val recibo = remember { mutableStateOf<ReciboPagoResult?>(null) }
    val mensajeError = remember { mutableStateOf<String?>(null) }
    val cargando = remember { mutableStateOf(true) }
    // Only a retry trigger: incrementing it changes the LaunchedEffect key, so the load starts
    // again.
    val intento = remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current

    // Reruns whenever paymentId or intento changes, and cancels any load still running.
    LaunchedEffect(paymentId, intento.intValue) {
        cargando.value = true
        // recibo is not reset here, so a receipt already shown stays visible while a reload runs.
        mensajeError.value = null
        // A failure with a null message falls back to the fixed Spanish text, so the error branch
        // always has something to show.
        apiClient.getReciboPago(paymentId).fold(
            onSuccess = { recibo.value = it },
            onFailure = { mensajeError.value = it.message ?: "No se pudo cargar el detalle del cobro" },
        )
        // Runs after either outcome, so the spinner stops whether the load succeeded or failed.
        cargando.value = false
    }

    // Turning off the platform width lets the Surface span the screen minus 16dp on each side. The
    // 640dp height cap plus verticalScroll makes long receipts scroll inside the dialog.
    ZionDialogo(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(max = 640.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.5f)),
        ) {
            Column(
                modifier = Modifier
                    .padding(18.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Detalle del cobro", color = ZionTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // The close button calls the same onCerrar as dismissing the dialog.
                    IconButton(onClick = onCerrar, content = ComposableSingletonsDetalleCobro.iconoCerrar)
                }
                Spacer(Modifier.height(8.dp))
                val r = recibo.value
                // Order matters here. The spinner and the error only show when there is no
                // receipt, so a loaded receipt always takes precedence over both.
                when {
                    cargando.value && r == null -> Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = ZionCyan) }

                    mensajeError.value != null && r == null -> {
                        Text(mensajeError.value ?: "", color = ZionRed, fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        Button(
                            onClick = { intento.intValue++ },
                            colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
                        ) { Text("Reintentar", color = Color.White) }
                    }

                    r != null -> ContenidoDetalle(
                        r = r,
                        onLlamar = { tel -> Llamar.marcar(ctx, tel) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ContenidoDetalle(r: ReciboPagoResult, onLlamar: (String) -> Unit) {
    // Monto acreditado en USD
    Text(HistorialLogica.montoGrande(r.acreditadoUsd), color = ZionGreen, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
    val moneda = r.moneda
    val montoLocal = r.montoLocal
    // The local-amount line only appears when the currency is present, is not USD, and montoLocal
    // is set. For example, moneda "VES", montoLocal 1234.5 and aplicada 36.5 render as "Recibido:
    // 1,234.50 VES · tasa 36.50".
    if (!moneda.isNullOrBlank() && moneda != "USD" && montoLocal != null) {
        // The suffix is empty when the rate or its applied value is null. Locale.US keeps comma
        // grouping and dot decimals whatever the device locale is.
        val tasa = r.tasa?.aplicada?.let { " · tasa ${"%,.2f".format(Locale.US, it)}" } ?: ""
        Text(
            "Recibido: ${"%,.2f".format(Locale.US, montoLocal)} $moneda$tasa",
            color = ZionTextSecondary, fontSize = 12.sp,
        )
    }
    Spacer(Modifier.height(14.dp))

    Seccion("Cobro")
    Fila("Recibo", r.numero ?: "—")
    Fila("Fecha y hora", fechaLocal(r.fecha))
    Fila("Forma de pago", HistorialLogica.forma(r.metodo))
    // The reference and collector rows are omitted entirely when the value is null or blank.
    r.referencia?.takeIf { it.isNotBlank() }?.let { Fila("Referencia", it) }
    r.cobrador?.takeIf { it.isNotBlank() }?.let { Fila("Cobrado por", it) }

    Spacer(Modifier.height(12.dp))
    Seccion("Cliente")
    Fila("Nombre", r.cliente?.nombre ?: "—")
    r.cliente?.cedula?.takeIf { it.isNotBlank() }?.let { Fila("Cédula", it) }
    // A non-blank phone adds both its row and a button that passes the same number to onLlamar.
    r.cliente?.telefono?.takeIf { it.isNotBlank() }?.let { tel ->
        Fila("Teléfono", tel)
        OutlinedButton(
            onClick = { onLlamar(tel) },
            modifier = Modifier.padding(top = 6.dp),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, ZionCyan),
        ) {
            Icon(Icons.Filled.Phone, contentDescription = null, tint = ZionCyan, modifier = Modifier.size(16.dp))
            Text(" Llamar al cliente", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    // The loan section appears only when prestamo is present, and each of its rows is individually
    // optional.
    r.prestamo?.let { p ->
        Spacer(Modifier.height(12.dp))
        Seccion("Préstamo")
        p.principalUsd?.let { Fila("Monto del préstamo", HistorialLogica.usd(it)) }
        // Needs the total; a missing paid count shows as 0, so pagadas null with total 12 reads "0
        // de 12".
        if (p.cuotasTotal != null) Fila("Cuotas pagadas", "${p.cuotasPagadas ?: 0} de ${p.cuotasTotal}")
        p.saldoRestanteUsd?.let { Fila("Saldo que queda", HistorialLogica.usd(it), ZionAmber) }
    }

    // The detalle list takes precedence. The single cuota is used only when detalle is null or
    // empty.
    val detalles = r.detalle.orEmpty()
    if (detalles.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        // The plural title is used only for two or more entries.
        Seccion(if (detalles.size > 1) "Cuotas que cubrió" else "Cuota")
        detalles.forEach { d ->
            val vence = d.vence?.let { " · vence ${HistorialLogica.diaLargo(it)}" } ?: ""
            // A missing installment number renders as "Cuota 0".
            Fila("Cuota ${d.numero ?: 0}$vence", HistorialLogica.usd(d.aplicadoUsd))
        }
    } else {
        r.cuota?.let {
            Spacer(Modifier.height(12.dp))
            Seccion("Cuota")
            Fila("Cuota ${it.numero ?: 0}", HistorialLogica.usd(it.montoUsd))
        }
    }
}

@Composable
private fun Seccion(titulo: String) {
    // Locale.ROOT makes the uppercase conversion independent of the device language.
    Text(titulo.uppercase(Locale.ROOT), color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun Fila(etiqueta: String, valor: String, color: Color = ZionTextPrimary) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Both texts use weight 1f, so the label and value each get half the row. A long value
        // wraps, right-aligned, inside its half.
        Text(etiqueta, color = ZionTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(end = 10.dp))
        Text(valor, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

/** Fecha ISO-8601 → "dd/MM/yyyy h:mm a" en la hora del dispositivo. Si no se
 *  puede interpretar, muestra los primeros 16 caracteres con la 'T' como espacio. */
fun fechaLocal(iso: String?): String {
    // Null or blank input gives an em dash instead of throwing.
    if (iso.isNullOrBlank()) return "—"
    return try {
        // Parsing requires an explicit offset. The instant is then shifted into the device zone.
        val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        // The Spanish locale controls the am/pm marker text.
        d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a", Locale("es")))
    } catch (e: Exception) {
        // Any parse failure, such as a string with no offset, keeps the first 16 characters with
        // 'T' replaced by a space, which is roughly the date plus hours and minutes.
        iso.replace('T', ' ').take(16)
    }
}
