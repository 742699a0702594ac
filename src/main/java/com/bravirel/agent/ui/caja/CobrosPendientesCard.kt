/*
 * Shows the signed-in user's charges from the offline queue and lets them send the pending ones
 * now. The queue's items and enviando flows are collected as Compose state and filtered to the
 * user's own entries. These are split into pending, unacknowledged rejected, and the three newest
 * deferred sends, then drawn one row at a time through FilaCobroGuardado and EtiquetaEstado.
 * "Enviar ahora" runs EnvioCobros.enviarAhora in the screen's coroutine scope and turns its result
 * flags into a message held in local state. Acknowledging a rejected row calls cola.marcarVisto
 * with that row's llave.
 */
package com.bravirel.agent.ui.caja

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ZionAgentApp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobroEnCola
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.ConexionLogica
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.ui.comun.rememberHayInternet
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed

import kotlinx.coroutines.launch

@Composable
fun CobrosPendientesCard(apiClient: ApiClient) {
    val context = LocalContext.current
    // remember keeps the same queue object across recompositions instead of looking it up on each
    // one.
    val cola = remember { ColaCobros.de(context) }
    // Each new emission of items or enviando triggers a recomposition, so every list below is
    // rebuilt from the latest queue contents.
    val todos by cola.items.collectAsState()
    val enviando by cola.enviando.collectAsState()
    val hayNet by rememberHayInternet()
    val scope = rememberCoroutineScope()
    // If the application is not a ZionAgentApp, sm and miId are null, and each item's dueno is
    // then compared with null.
    val sm = (context.applicationContext as? ZionAgentApp)?.sessionManager
    val miId = sm?.userId
    var mensaje by remember { mutableStateOf<String?>(null) }

    // Every list below comes from propios, so entries owned by anyone else are never shown or
    // counted.
    val propios = todos.filter { it.dueno == miId }
    val sinEnviar = propios.filter(CobrosLogica::estaSinEnviar)
    // A rejected entry stays listed until it is marked visto, which the row's acknowledge button
    // does.
    val rechazados = propios.filter { it.estado == "rechazado" && !it.visto }
    // If there are five deferred sends, only the three with the largest terminadoMs are kept,
    // newest first.
    val enviadosDif = propios.filter { it.estado == "enviado" && it.diferido }
        .sortedByDescending { it.terminadoMs }.take(3)
    // Pendientes y rechazados del más antiguo al más nuevo, luego los últimos enviados en diferido.
    val mostrar = (sinEnviar + rechazados).sortedBy { it.cobradoAtMs } + enviadosDif

    // Nothing is drawn when the lists are empty, not even the trailing spacer.
    if (mostrar.isEmpty()) return

    // Rejections take priority: one rejected entry turns the card red even if others are still
    // pending. Green appears only when just deferred sends remain.
    val acento = when {
        rechazados.isNotEmpty() -> ZionRed
        sinEnviar.isNotEmpty() -> ZionAmber
        else -> ZionGreen
    }

    Column(Modifier.fillMaxWidth()) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, acento.copy(alpha = 0.6f)),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    if (sinEnviar.isNotEmpty()) "Cobros pendientes de enviar" else "Cobros guardados",
                    color = acento, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (sinEnviar.isNotEmpty())
                        "Estos cobros están guardados en tu teléfono y se envían solos cuando hay internet. No suman a tu caja hasta que el sistema los registre."
                    else "Lo que cobraste sin conexión y ya salió, o fue rechazado.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp,
                )

                // A divider is drawn before every row, including the first, which separates it
                // from the intro text.
                mostrar.forEach { c ->
                    HorizontalDivider(Modifier.padding(vertical = 10.dp),
                        color = MaterialTheme.colorScheme.outlineVariant)
                    // The callback captures this row's llave, so acknowledging affects only that
                    // entry.
                    FilaCobroGuardado(c) { cola.marcarVisto(c.llave) }
                }

                // The send button and the offline hint exist only while something is still unsent.
                if (sinEnviar.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // The previous message is cleared before launching, so an old result never
                    // sits next to a new attempt.
                    Button(
                        onClick = {
                            mensaje = null
                            scope.launch {
                                val r = EnvioCobros.enviarAhora(context, apiClient, miId, true)
                                // The branch order decides the message. A busy, expired-session or
                                // no-network result wins over the counts. With enviados=2 and
                                // rechazados=1 the second count branch runs and reports the
                                // rejections. With both counts at zero and no flag set, the
                                // fallback text is shown.
                                mensaje = when {
                                    r.ocupado -> "Ya se están enviando."
                                    r.sesionVencida -> "Tu sesión venció: vuelve a entrar para enviar tus cobros."
                                    r.sinRed -> "Todavía no hay conexión con el servidor. Se enviarán solos."
                                    r.enviados > 0 && r.rechazados == 0 ->
                                        CobrosLogica.cuentaTexto(r.enviados, "cobro enviado", "cobros enviados") + "."
                                    r.rechazados > 0 ->
                                        CobrosLogica.cuentaTexto(r.rechazados, "cobro rechazado", "cobros rechazados") + ": mira el motivo arriba."
                                    else -> "No se pudo enviar ahora. Se intentará de nuevo solo."
                                }
                            }
                        },
                        enabled = !enviando,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ZionAmber),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The label reads the same enviando flag that disables the button.
                        Text(
                            if (enviando) "Enviando…" else "Enviar ahora",
                            color = ZionDarkBg, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // This hint does not depend on enabled, so the button can still be pressed
                    // while offline.
                    if (!hayNet) {
                        Spacer(Modifier.height(6.dp))
                        Text("Sin conexión por ahora.", color = ZionAmber, fontSize = 12.sp)
                    }
                }

                // The message lives in remember state, so it lasts across recompositions but not
                // if this composable leaves the composition.
                mensaje?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun FilaCobroGuardado(c: CobroEnCola, onVisto: () -> Unit) {
    // Any estado other than the three named ones, including pending states, gets amber.
    val color = when (c.estado) {
        "rechazado" -> ZionRed
        "enviado" -> ZionGreen
        "enviando" -> ZionCyan
        else -> ZionAmber
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so the amount on the right
            // keeps its size.
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                // A null cliente shows the word "Cliente", and long names are cut to one line.
                Text(c.cliente ?: "Cliente", color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1)
                // listOfNotNull drops the cuota part when cuotaNumero is zero or less. For
                // cuotaNumero 3 the line reads "cuota 3", then the time, then the code, joined by
                // " · ".
                val detalle = listOfNotNull(
                    if (c.cuotaNumero > 0) "cuota ${c.cuotaNumero}" else null,
                    ConexionLogica.horaLocal(c.cobradoAtMs),
                    CobrosLogica.codigoProvisional(c.llave),
                ).joinToString("  ·  ")
                Text(detalle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Text(CobrosLogica.montoTexto(c), color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        EtiquetaEstado(CobrosLogica.etiquetaEstado(c), color)
        // The waiting note appears only when notaDeEspera returns a value for this entry.
        CobrosLogica.notaDeEspera(c)?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // Only rejected rows get the explanation and the acknowledge button. Pressing it marks the
        // entry visto, and the parent's rechazados filter then drops it.
        if (c.estado == "rechazado") {
            Text(
                "El efectivo que recibiste queda anotado: tu supervisor lo verá como efectivo por justificar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp,
            )
            TextButton(onClick = onVisto, content = ComposableSingletonsCobrosPendientesCard.textoEntendido)
        }
    }
}

/**
 * Draws a status pill: the text uses the full color and the background uses the same color at 15%
 * alpha.
 */
@Composable
private fun EtiquetaEstado(texto: String, color: Color) {
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.15f)) {
        Text(
            texto,
            color = color, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}
