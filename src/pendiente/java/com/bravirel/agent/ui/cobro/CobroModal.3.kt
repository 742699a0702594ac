package com.bravirel.agent.ui.cobro

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.PortfolioClient
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

@Composable
fun ClientSummary(client: PortfolioClient) {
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
        // End alignment with SpaceBetween keeps the balance flush with the right edge.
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
    // Each queued charge becomes "code amount", joined with " · "; the code comes from the same
    // codigoProvisional call that ProvisionalCode uses, so both show matching codes. An empty list
    // leaves empty parentheses in the message.
    val detalle = cobrosPendientes.joinToString(" · ") {
        "${CobrosLogica.codigoProvisional(it.llave)} ${CobrosLogica.montoTexto(it)}"
    }
    // The warning leaves the choice to the agent: go on only for a second real payment, so the
    // same queued charge is not recorded twice.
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
    setFlag(abierto, false)
}

/** Cierra el diálogo y guarda el mensaje recibido. */
private fun cerrarConMensaje(abierto: MutableState<Boolean>, mensaje: MutableState<String>, m: String) {
    // The dialog flag drops before the message is stored; both are written in this single call.
    setFlag(abierto, false)
    setText(mensaje, m)
}

/** Ejecuta dos acciones en orden. */
private fun encadenar(primero: () -> Unit, segundo: () -> Unit) {
    // segundo runs only after primero returns; if primero throws, segundo is skipped.
    primero()
    segundo()
}

/** Comparte el recibo por WhatsApp. */
private fun compartirReciboWhatsApp(
    context: Context,
    recibo: MutableState<ReciboPagoResult>,
    client: PortfolioClient,
) = shareReceiptWhatsApp(context, readRecibo(recibo), client)

/**
 * Builds the share from the queued CobroEnCola itself, so no ReciboPagoResult is needed.
 */
private fun compartirComprobanteProvisional(
    context: Context,
    cobro: CobroEnCola,
    client: PortfolioClient,
) = shareComprobanteProvisional(context, cobro, client)
