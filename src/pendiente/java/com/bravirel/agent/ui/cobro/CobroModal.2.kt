package com.bravirel.agent.ui.cobro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.ReciboDetalle
import com.bravirel.agent.data.ReciboPagoResult
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * Falls back to the pending label when either the result or its number is null.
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
    Column(modifier = Modifier.padding(12.dp)) {
        // Counts list entries, not distinct installment numbers, so duplicate entries are counted
        // twice. An empty list shows "Cubrió 0 cuotas" with no rows below.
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
                // A missing number shows as 0, and a missing due date leaves the text after
                // "vence" empty.
                Text(
                    "Cuota ${cuota.numero ?: 0}  ·  vence ${cuota.vence ?: ""}",
                    fontSize = 12.sp,
                    color = ZionTextSecondary,
                )
                // A null applied amount is shown as a zero amount, so it looks the same as a real
                // zero payment.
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
        // Only ever sets the flag to true; nothing here clears it, so the caller that owns the
        // state must reset it.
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
    Text(
        text,
        modifier = Modifier.padding(12.dp),
        fontSize = 12.sp,
        color = ZionTextPrimary,
    )
}
