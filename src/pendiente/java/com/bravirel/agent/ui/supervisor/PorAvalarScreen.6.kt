package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.SolicitudGracia
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionViolet

// Tarjeta de una gracia pendiente de aval: datos de la solicitud, mora, soporte,
// opinión actual y botones de decisión.
@Composable
private fun TarjetaGracia(
    item: GraciaPorAvalar,
    representada: Boolean,
    onAvalar: () -> Unit,
    onNoAvalar: () -> Unit,
    onVerSoporte: () -> Unit,
) {
    // The card is drawn as active only when the grace is not marked as represented.
    TarjetaZion(active = !representada) {
        val gracia: SolicitudGracia = item.gracia
        // The fallback makes quien non-null, so the "Pidió" label hides only when the name is an
        // empty string.
        val quien = item.pedirGraciaNombre ?: "el socio"
        Column(Modifier.padding(14.dp)) {
            // Cliente + quién pidió.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    item.cliente ?: "Cliente",
                    color = ZionTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                )
                if (quien.isNotEmpty()) {
                    Text(
                        "Pidió $quien", color = ZionTextSecondary,
                        fontSize = 12.sp, textAlign = TextAlign.End,
                    )
                }
            }

            // Categoría + días.
            val headline = listOfNotNull(
                gracia.categoria,
                gracia.diasReposo?.let {
                    HistorialLogica.plural(it, "día de reposo", "días de reposo")
                },
            ).joinToString(" · ")
            // joinToString never returns null. This is empty only when neither part is present,
            // and then the line is skipped.
            if (!headline.isNullOrEmpty()) {
                Text(
                    headline, color = ZionViolet, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // Texto del socio.
            if (gracia.texto.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    gracia.texto, color = ZionTextPrimary, fontSize = 14.sp, lineHeight = 19.sp,
                )
            }

            Spacer(Modifier.height(8.dp))
            // Amber means at least one overdue installment. Zero overdue shows green.
            Text(
                AvalesLogica.textoMora(item),
                color = if (item.cuotasVencidas > 0) ZionAmber else ZionGreen,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(8.dp))
            if (item.tieneSoporte) {
                // The 48 dp minimum height keeps the button at Material's minimum touch-target
                // size.
                OutlinedButton(
                    onClick = onVerSoporte,
                    modifier = Modifier.heightIn(min = 48.dp),
                    border = BorderStroke(1.dp, ZionCyan.copy(alpha = 0.6f)),
                ) {
                    // The icon has no content description because the "Ver soporte" text beside it
                    // already names the action.
                    Icon(Icons.Outlined.AttachFile, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Ver soporte")
                }
            } else {
                Text(
                    "No trae soporte (récipe)",
                    color = ZionTextMuted, fontSize = 12.sp,
                )
            }

            // Avisos.
            val opinion = AvalesLogica.textoOpinion(item)
            if (opinion != null) {
                Spacer(Modifier.height(8.dp))
                // Only the exact state "avalada" turns the notice green. Any other opinion shows
                // amber.
                Aviso(
                    opinion + ". Puedes cambiarla mientras el socio no decida.",
                    if (item.avalEstado == "avalada") ZionGreen else ZionAmber,
                )
            }

            Spacer(Modifier.height(12.dp))
            // The decision buttons are shown whether or not the card is active.
            BotonesDeDecision(
                "Avalar", "No avalar",
                ZionAmber,
                onAvalar, onNoAvalar,
            )
        }
    }
}
