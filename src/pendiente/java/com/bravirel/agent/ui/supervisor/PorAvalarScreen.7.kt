package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextPrimary

@Composable
private fun BotonesDeDecision(
    textoPrimario: String,
    textoSecundario: String,
    colorBorde: Color,
    onPrimario: () -> Unit,
    onSecundario: () -> Unit,
) {
    // Alignment.Top keeps both buttons aligned at their top edge when one label wraps to more
    // lines than the other.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = onPrimario,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZionCyan),
        ) {
            Text(
                text = textoPrimario,
                fontWeight = FontWeight.Bold,
                color = ZionDarkBg,
                textAlign = TextAlign.Center,
            )
        }
        OutlinedButton(
            onClick = onSecundario,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            border = BorderStroke(1.dp, colorBorde),
        ) {
            // The label takes colorBorde so the outline and the text always share one colour.
            Text(
                text = textoSecundario,
                fontWeight = FontWeight.Bold,
                color = colorBorde,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ConfirmarAvalDialog(
    pendiente: AccionPendiente,
    valor: Int?,
    marcado: Boolean,
    detalle: String,
    onDismiss: () -> Unit,
    onConfirmar: (militancia: String) -> Unit,
) {
    // Both states reset whenever a different pending action is shown.
    val militanciaEntrada = remember(pendiente.id, pendiente.accion) { mutableStateOf("") }
    val error = remember(pendiente.id, pendiente.accion) { mutableStateOf<String?>(null) }

    // onDismissRequest fires on back press or a tap outside, so those close the dialog through the
    // same onDismiss as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ZionCardBg,
        title = {
            Column {
                Text(
                    text = pendiente.accion.titulo,
                    color = ZionTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = pendiente.sujeto,
                    color = ZionCyan,
                    fontSize = 13.sp,
                )
            }
        },
        text = {
            confirmarAvalDialogText(pendiente, marcado, militanciaEntrada, error, detalle)
        },
        confirmButton = {
            confirmarAvalDialogConfirmButton(marcado, pendiente, militanciaEntrada, valor, error, onConfirmar)
        },
        dismissButton = {
            confirmarAvalDialogDismissButton(onDismiss, marcado)
        },
    )
}
