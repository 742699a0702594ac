package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.GastoPorAvalar
import com.bravirel.agent.data.LoQueFalta
import com.bravirel.agent.ui.theme.ZionAccent
import com.bravirel.agent.ui.theme.ZionBg
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionGold
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionWhite

@Composable
private fun VacioPorAvalar(pendientes: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No tienes nada por avalar", color = ZionGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        // Only the second line depends on pendientes: zero picks the team-expense hint, and any
        // other value picks the grace-request hint.
        Text(
            if (pendientes == 0) "Cuando alguien de tu equipo cargue un gasto, aparecerá aquí para que lo avales o lo rechaces."
            else "Cuando se registre una solicitud de gracia de un cliente, aparecerá aquí para que des tu opinión.",
            color = ZionTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
        )
    }
}

@Composable
private fun TarjetaGasto(
    g: GastoPorAvalar,
    ahora: Long,
    onAprobar: () -> Unit,
    onRechazar: () -> Unit
) {
    // Elapsed time comes from the ahora passed in, so the label only changes when the caller
    // recomposes with a new value.
    val hace = LoQueFalta.textoHace(g.desde, ahora)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Cabecera: ítem + vendedor
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets this column take what's left after the amount, so a long title
                // wraps or ellipsizes instead of pushing the amount off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(g.contenido, color = ZionWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    Text("${g.nombreAgente} · ${g.tiendaNombre}", color = ZionTextSecondary, fontSize = 10.sp)
                }
                Text("Bs ${fmtBs(g.monto)}", color = ZionGreen, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }

            Spacer(Modifier.height(8.dp))

            // Chips: hace X · tarjeta o pagado/debe
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipGasto("⏱ hace $hace", ZionTextSecondary)
                // A card expense always shows the card chip, and pagadoAhora is only read for
                // non-card expenses.
                if (g.esBadge) ChipGasto("💳 gasto de tarjeta", ZionRed)
                else ChipGasto(if (g.pagadoAhora) "💵 pagado ahora" else "📋 debe (crédito)", ZionGold)
            }

            // Generador del cargo (si el agente lo dejó)
            val g2 = g.generador
            // The check runs on the local copy so it can smart-cast to non-null. A generator, when
            // present, takes precedence over the card fallback below. With neither present, no
            // block is drawn.
            if (g2 != null) {
                Spacer(Modifier.height(6.dp))
                // listOfNotNull drops a missing id or phone, so id "123" with no phone gives just
                // "123". If both are null the result is empty and the detail line is skipped.
                val det = listOfNotNull(g2.clienteDouId, g2.telefono).joinToString(" · ")
                Row(modifier = Modifier.fillMaxWidth().background(ZionBg, RoundedCornerShape(6.dp)).padding(8.dp)) {
                    Column {
                        Text("Generado por ${g2.nombre}", color = ZionAccent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        if (det.isNotEmpty()) Text(det, color = ZionTextSecondary, fontSize = 10.sp)
                    }
                }
            } else if (g.esBadge) {
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth().background(ZionBg, RoundedCornerShape(6.dp)).padding(8.dp)) {
                    Column {
                        Text("Generado por ${g.nombreAgente}", color = ZionAccent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text("gasto de tarjeta", color = ZionTextSecondary, fontSize = 10.sp)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Acciones
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons use weight 1f to split the row evenly. The semantics label gives
                // screen readers plain text instead of the emoji caption.
                Button(
                    onClick = onAprobar,
                    modifier = Modifier.weight(1f).height(44.dp).semantics { contentDescription = "Avalar este gasto" },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionGreen, contentColor = ZionBg),
                    shape = RoundedCornerShape(6.dp)
                ) { Text("✅ AVALAR", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                Button(
                    onClick = onRechazar,
                    modifier = Modifier.weight(1f).height(44.dp).semantics { contentDescription = "Rechazar este gasto" },
                    colors = ButtonDefaults.buttonColors(containerColor = ZionRed, contentColor = ZionWhite),
                    shape = RoundedCornerShape(6.dp)
                ) { Text("❌ RECHAZAR", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun ChipGasto(texto: String, color: Color) {
    // The background is the text color at 12% alpha, so each chip's tint always matches its text.
    Surface(color = color.copy(alpha = 0.12f), shape = RoundedCornerShape(6.dp)) {
        Text(texto, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
