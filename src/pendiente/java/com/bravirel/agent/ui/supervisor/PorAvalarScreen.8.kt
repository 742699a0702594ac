package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.AvalesLogica
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * Dialog body: optional detail, the action's explanation, the editable note, then the validation,
 * error and sending messages in that order.
 */
@Composable
private fun AvalDialogBody(
    pendiente: AccionPendiente,
    sending: Boolean,
    note: MutableState<String>,
    noteError: MutableState<String?>,
    error: String?,
) {
    // Scrolls so that a long detail or error text cannot push the note field out of reach.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // detalle concreto, solo si no está en blanco
        pendiente.detalle?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = ZionTextPrimary, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(8.dp))
        }

        // explicación del efecto de ESTA acción
        Text(
            text = pendiente.accion.explicacion,
            color = ZionTextSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))
        // nota editable; la etiqueta del campo depende de la acción y
        // editarla limpia el error de validación.
        OutlinedTextField(
            value = noteText(note),
            onValueChange = {
                setNoteText(note, it)
                setNoteError(noteError, null)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            label = { Text(pendiente.accion.etiquetaNota) },
            singleLine = false,
            isError = false,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ZionTextPrimary,
                unfocusedTextColor = ZionTextPrimary,
                focusedBorderColor = ZionCyan,
                unfocusedBorderColor = ZionCardBorder,
            ),
        )
        // The validation message is drawn here in amber rather than through the field's isError,
        // so the field's border colors do not change when it appears.
        noteError(noteError)?.let {
            Text(
                text = it,
                color = ZionAmber,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        if (error != null) {
            Text(
                text = error,
                color = ZionRed,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // While sending, the field and both buttons are disabled, so the note cannot change and
        // the action cannot be confirmed twice or cancelled mid-send.
        if (sending) {
            Text(
                text = "Enviando…",
                color = ZionTextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
/** Botón de confirmar: valida la nota antes de confirmar; una nota vacía
 *  se confirma como null. */
@Composable
private fun AvalConfirmButton(
    sending: Boolean,
    pendiente: AccionPendiente,
    note: MutableState<String>,
    maxCaracteres: Int?,
    noteError: MutableState<String?>,
    onConfirmar: (String?) -> Unit,
) {
    TextButton(
        onClick = {
            val err = AvalesLogica.validarNota(pendiente.accion, noteText(note), maxCaracteres)
            if (err != null) {
                // The message stays until the next edit; the field's onValueChange clears it, so
                // pressing confirm again unchanged shows the same error.
                setNoteError(noteError, err)
            } else {
            // The note is trimmed only after validation, so the check sees the text as typed. A
            // note of only spaces confirms as null, and "  ok " confirms as "ok".
            val v = noteText(note).trim()
                onConfirmar(v.ifEmpty { null })
            }
        },
        enabled = !sending,
    ) {
        Text(
            text = pendiente.accion.boton,
            color = ZionCyan,
            fontWeight = FontWeight.Bold,
        )
    }
}
@Composable
private fun AvalCancelButton(onCancelar: () -> Unit, sending: Boolean) {
    // Disabled during sending, like confirm.
    TextButton(onClick = onCancelar, enabled = !sending) {
        Text("Cancelar", color = ZionTextSecondary)
    }
}
