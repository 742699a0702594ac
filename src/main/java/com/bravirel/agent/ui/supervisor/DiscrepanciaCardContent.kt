/*
 * Renders the body of one discrepancy card for the supervisor: who the advisor is, how much is
 * missing or over, the declared versus received amounts, an optional note, the latest follow-up
 * and the case status. It ends with a row of action buttons. Each button's handler is built once
 * per discrepancy with remember and receives the shared anotarEn or resolverEn state, so opening
 * an annotate or resolve flow is driven by state owned by the caller.
 */
package com.bravirel.agent.ui.supervisor

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.data.Montos
import com.bravirel.agent.ui.supervisor.ComposableSingletonsSupervisorScreens as TextosSupervisor
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

import kotlin.math.abs

@Composable
fun DiscrepanciaCardContent(
    d: Discrepancia,
    context: Context,
    anotarEn: MutableState<Discrepancia?>,
    resolverEn: MutableState<Discrepancia?>,
) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // A null advisor name falls back to the generic label "Asesor".
            Text(d.cobrador ?: "Asesor", color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The sign picks the word and abs strips it from the amount, so -12.5 shows "FALTAN"
            // with the formatted 12.5. Zero or any positive difference reads "SOBRAN".
            Text((if (d.diferenciaUsd < 0) "FALTAN " else "SOBRAN ") + Montos.usd(abs(d.diferenciaUsd)),
                color = ZionAmber, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        // If franquicia is null, nothing is appended, so no trailing separator appears.
        Text("Declaró ${Montos.usd(d.declaradoUsd)} · recibiste ${Montos.usd(d.recibidoUsd)}" + (d.franquicia?.let { " · $it" } ?: ""),
            color = ZionTextSecondary, fontSize = 12.sp)
        d.nota?.let { Text("“$it”", color = ZionTextSecondary, fontSize = 12.sp) }
        // Only the newest follow-up is shown. An empty list shows no line, and a null note leaves
        // just the label.
        d.seguimiento.lastOrNull()?.let { s ->
            Text("Último seguimiento: ${s.nota ?: ""}" + (s.por?.let { " ($it)" } ?: ""), color = ZionCyan, fontSize = 12.sp)
        }
        // Only the exact string "abierta" counts as open. Any other status, including an unknown
        // one, shows "En gestión" in amber.
        Text(if (d.estado == "abierta") "Abierta · aún no contactas al asesor" else "En gestión",
            color = if (d.estado == "abierta") ZionRed else ZionAmber, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The call button appears only when a non-blank phone exists.
            if (!d.telefono.isNullOrBlank()) {
                val llamarAsesor = remember(context, d) { LlamarDiscrepanciaAction(context, d) }
                OutlinedButton(onClick = llamarAsesor, contentPadding = PaddingValues(horizontal = 10.dp)) {
                    TextosSupervisor.textoLlamar(this)
                }
            }
            // Keyed on d alone, so a new anotarEn instance would not rebuild the handler while d
            // stays equal.
            val anotarAccion = remember(d) { AnotarDiscrepanciaAction(d, anotarEn) }
            OutlinedButton(onClick = anotarAccion, contentPadding = PaddingValues(horizontal = 10.dp)) {
                TextosSupervisor.textoAnotar(this)
            }
            val resolverAccion = remember(d) { ResolverDiscrepanciaAction(d, resolverEn) }
            OutlinedButton(onClick = resolverAccion, contentPadding = PaddingValues(horizontal = 10.dp)) {
                TextosSupervisor.textoResolverDiscrepancia(this)
            }
        }
    }
}
