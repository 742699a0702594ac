package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.data.GastoPorAvalar
import com.bravirel.agent.data.GraciaPorAvalar
import com.bravirel.agent.data.LoQueFalta
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextMuted
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

// Content of the card for an expense awaiting endorsement.
@Composable
private fun TarjetaGastoContent(
    avalar: GastoPorAvalar,
    detalle: String,
    onAvalar: () -> Unit,
    onRechazar: () -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                avalar.categoria ?: "Gasto",
                color = zionTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            )
            // Both texts take weight 1f, so category and amount each get half the row; a long
            // category wraps instead of pushing the amount off screen.
            Text(
                AvalesLogica.montoGasto(avalar),
                color = zionCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f)
            )
        }
        // The " · " separator is added only when detalle is non-empty, so no separator dangles
        // after the charger's name.
        Text(
            AvalesLogica.quienCargo(avalar) + if (detalle.isNotEmpty()) " · $detalle" else "",
            color = zionTextSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        // A null or blank description skips its spacer too, so no empty gap is left.
        if (!avalar.descripcion.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                avalar.descripcion,
                color = zionTextPrimary,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
        // Comments are shown in «» quotes, and only when not blank.
        if (!avalar.comentarios.isNullOrBlank()) {
            Text(
                "«" + avalar.comentarios + "»",
                color = zionTextSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        // avisoDeRegla returning null means no rule warning, and then neither the spacer nor the
        // warning is drawn.
        AvalesLogica.avisoDeRegla(avalar)?.let {
            Spacer(Modifier.height(8.dp))
            Aviso("Fuera de la regla: $it", zionAmber)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            AvalesLogica.textoFoto(avalar),
            color = zionTextMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        BotonesDeDecision("Avalar", "Rechazar", zionRed, onAvalar, onRechazar)
    }
}

/**
 * Card for a grace request: parses the request and wraps the content in the standard bordered card
 * surface.
 */
@Composable
private fun TarjetaGracia(
    avalar: GraciaPorAvalar,
    ahora: Long,
    onAvalar: () -> Unit,
    onRechazar: () -> Unit,
    onExtra: () -> Unit
) {
    // Elapsed time is measured against the ahora passed in, not a clock read here.
    val hace = LoQueFalta.textoHace(avalar.desde, ahora)
    val solicitud = AvalesLogica.parsearSolicitud(avalar.solicitud)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = zionCardBg,
        border = BorderStroke(1.dp, zionCardBorder)
    ) {
        TarjetaGraciaContent(solicitud, avalar, onAvalar, onRechazar, onExtra, hace)
    }
}
