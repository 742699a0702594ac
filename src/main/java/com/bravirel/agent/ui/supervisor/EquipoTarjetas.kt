/*
 * Builds the supervisor's team view: a wrapping row of filter chips with a count per filter, and
 * one card per collector. Each card shows a status colour, today's collections, the cash carried
 * against a limit, the last signal and the list of pending items. FiltrosDelEquipo only reports
 * the tapped filter through onElegir, so the caller owns the current filter and the counts.
 * TarjetaDelEquipo reads a TarjetaEquipo and its cobrador, takes every status colour from colorDe,
 * and hands each pending row to FilaDeFalta. FilaDeFalta sends call and alert taps back through
 * the same onLlamar and onAlerta callbacks. One ahora timestamp is passed down, so every
 * relative-time text on a card uses the same instant.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.EquipoVista
import com.bravirel.agent.data.FilaFalta
import com.bravirel.agent.data.FiltroEquipo
import com.bravirel.agent.data.Gravedad
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.LoQueFalta
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.TarjetaEquipo
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionCardBorder
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionGreen
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen

import java.util.Locale

/**
 * Number of pending rows shown while a card is collapsed; any extra rows sit behind a toggle.
 * Example: 5 rows show 3 plus "Ver las 2 más".
 */
private const val FILAS_VISIBLES = 3

private fun dos(v: Double?): String = String.format(Locale.US, "%.2f", v ?: 0.0)

/**
 * Maps a severity to the card and dot colour, and null (nothing pending) gives green. The when has
 * no else, so it covers every Gravedad value, and a new value will not compile until it gets a
 * colour here.
 */
private fun colorDe(g: Gravedad?): Color = when (g) {
    Gravedad.ROJO -> zionRed
    Gravedad.AMBAR -> zionAmber
    null -> zionGreen
}

/** Chips para elegir qué cobradores se ven, cada uno con cuántos hay bajo ese criterio. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FiltrosDelEquipo(
    conteos: Map<FiltroEquipo, Int>,
    actual: FiltroEquipo,
    onElegir: (FiltroEquipo) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per FiltroEquipo entry, in declaration order. The colour when below has no
        // else, so a new filter needs its own colour before this compiles.
        FiltroEquipo.entries.forEach { filtro ->
            val color = when (filtro) {
                FiltroEquipo.URGENTES -> zionRed
                FiltroEquipo.FALTA_ALGO -> zionAmber
                FiltroEquipo.AL_DIA -> zionGreen
                FiltroEquipo.TODOS -> zionCyan
            }
            val seleccionado = filtro == actual
            // A selected chip has the filter colour at 22% alpha behind it, a 2 dp border and text
            // in the filter colour. The others use the card background, a 1 dp neutral border and
            // secondary text.
            val fondo = if (seleccionado) color.copy(alpha = 0.22f) else zionCardBg
            val borde = BorderStroke(if (seleccionado) 2.dp else 1.dp, if (seleccionado) color else zionCardBorder)
            Surface(
                modifier = Modifier.clickable { onElegir(filtro) },
                shape = RoundedCornerShape(50), color = fondo, border = borde,
            ) {
                // A filter that has no entry in conteos shows (0) instead of failing.
                Text(
                    "${filtro.rotulo} (${conteos[filtro] ?: 0})",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                    color = if (seleccionado) color else zionTextSecondary,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * La ficha de un cobrador: su semáforo, lo cobrado hoy, el dinero que lleva encima y
 * "lo que le falta" en texto plano, con botones para llamar y ver su día.
 */
@Composable
fun TarjetaDelEquipo(
    t: TarjetaEquipo,
    ahora: Long,
    onVerActividad: () -> Unit,
    onLlamar: (String) -> Unit,
    onAlerta: (FilaFalta) -> Unit = {},
) {
    val c = t.cobrador
    val color = colorDe(t.gravedad)
    // The expanded flag is keyed on the agent id and the row count. It falls back to collapsed
    // when the card shows another collector, or when a refresh makes its list of rows grow or
    // shrink.
    val expandida = remember(c.agentId, t.filas.size) { mutableStateOf(false) }
    // When collapsed, at most FILAS_VISIBLES rows show; take returns the whole list when it is
    // shorter.
    val visibles = if (expandida.value) t.filas else t.filas.take(FILAS_VISIBLES)

    // Tapping anywhere on the card opens the activity view, the same callback as the Su día button
    // at the bottom.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onVerActividad),
        shape = RoundedCornerShape(14.dp), color = zionCardBg,
        border = BorderStroke(1.5.dp, color),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).background(color, CircleShape))
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the name the remaining width, so the status pill on the right
                // keeps its natural size.
                Text(
                    t.nombre, color = zionTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.15f)) {
                    Text(
                        EquipoVista.rotuloEstado(t.gravedad),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, softWrap = false,
                    )
                }
            }
            // Parts of the subtitle: a blank zone or level is dropped, and the client count is
            // always present. The note about another supervisor appears only when esDeMiEquipo is
            // false. The remaining parts are joined with a middle dot.
            val donde = listOfNotNull(
                c.zona?.takeIf { it.isNotBlank() }, c.nivel?.takeIf { it.isNotBlank() },
                HistorialLogica.plural(c.clientes, "cliente", "clientes"),
                if (c.esDeMiEquipo) null else "de otro supervisor",
            ).joinToString(" · ")
            // The 22 dp start padding equals the 12 dp status dot plus the 10 dp spacer, so the
            // subtitle lines up under the name.
            Text(
                donde, color = zionTextSecondary, fontSize = 12.sp,
                modifier = Modifier.padding(start = 22.dp, top = 2.dp),
            )

            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Cobró hoy", color = zionTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(Montos.usd(c.cobradoHoyUsd), color = zionGreen, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "en " + HistorialLogica.plural(c.cobrosHoy, "cobro", "cobros"),
                        color = zionTextSecondary, fontSize = 12.sp,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text("Lleva encima", color = zionTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The cash amount turns amber once sobreElTope is set; otherwise it uses
                    // primary text.
                    Text(
                        Montos.usd(c.efectivoEnManoUsd),
                        color = if (c.sobreElTope) zionAmber else zionTextPrimary,
                        fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    // The progress bar and the limit line appear only when fraccionCaja returns a
                    // value. When it returns null, only the cash amount is shown.
                    EquipoVista.fraccionCaja(c)?.let { fraccion ->
                        Spacer(Modifier.height(4.dp))
                        LinearProgressIndicator(
                            progress = { fraccion },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = if (c.sobreElTope) zionAmber else zionCyan,
                            trackColor = zionCardBorder,
                        )
                        Text(
                            (if (c.sobreElTope) "Pasó su tope de " else "Tope ") + Montos.usd(c.topeCajaUsd),
                            color = if (c.sobreElTope) zionAmber else zionTextSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (c.sobreElTope) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The last-signal text is computed against the shared ahora, so every card describes
            // elapsed time from the same instant.
            Text(EquipoVista.textoSenal(c.ultimaSenal, ahora), color = zionTextSecondary, fontSize = 12.sp)

            Spacer(Modifier.height(10.dp))
            if (t.filas.isEmpty()) {
                Text("Todo al día: no le falta nada.", color = zionGreen, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
            } else {
                // The header counts every row, not only the visible ones.
                Text(
                    "Lo que falta (${t.filas.size})", color = color, fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                visibles.forEach { fila -> FilaDeFalta(fila, ahora, onLlamar, onAlerta) }
                // The toggle appears only when some rows are hidden, and its label counts the
                // hidden ones. Example: 7 rows, collapsed, give "Ver las 4 más".
                if (t.filas.size > FILAS_VISIBLES) {
                    TextButton(
                        onClick = { expandida.value = !expandida.value },
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text(
                            if (expandida.value) "Ver menos"
                            else "Ver las ${t.filas.size - FILAS_VISIBLES} más",
                            color = zionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Copied into a local val so that the null check smart-casts it for the click
                // lambda.
                val telefono = t.telefono
                if (telefono != null) {
                    // The call button is cyan when the card has no severity; otherwise it takes
                    // the card's status colour.
                    Button(
                        onClick = { onLlamar(telefono) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (t.gravedad == null) zionCyan else color,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp),
                    ) {
                        Icon(Icons.Filled.Call, null, modifier = Modifier.size(16.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("Llamar al cobrador", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                } else {
                    // Sin teléfono no hay botón de llamada: se dice qué falta.
                    Text(
                        "Sin teléfono registrado", color = zionTextSecondary, fontSize = 12.sp,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                }
                OutlinedButton(
                    onClick = onVerActividad,
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Icon(Icons.Filled.Timeline, null, modifier = Modifier.size(16.dp), tint = zionCyan)
                    Spacer(Modifier.width(6.dp))
                    Text("Su día", color = zionCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Draws one pending item: a coloured dot, the title, an optional detail capped at three lines, the
 * elapsed time, a client call action and a link to the related alert.
 */
@Composable
private fun FilaDeFalta(
    fila: FilaFalta,
    ahora: Long,
    onLlamar: (String) -> Unit,
    onAlerta: (FilaFalta) -> Unit,
) {
    val color = colorDe(fila.gravedad)
    // When the elapsed-time string is empty, that line is hidden.
    val hace = LoQueFalta.textoHace(fila.desde, ahora)
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.padding(top = 5.dp).size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(fila.titulo, color = zionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                fila.detalle?.let {
                    Text(it, color = zionTextSecondary, fontSize = 12.sp, maxLines = 3)
                }
                if (hace.isNotEmpty()) {
                    Text(hace, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // Con teléfono, llamar al cliente es un solo toque; sin él, se dice que falta.
                fila.clienteNombre?.let { nombre ->
                    if (fila.clienteTelefono != null) {
                        // This branch runs only when the row has a client name; rows without one
                        // show no client line at all. The tap passes the client's phone to the
                        // same onLlamar used for the collector's button.
                        OutlinedButton(
                            onClick = { onLlamar(fila.clienteTelefono) },
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp),
                        ) {
                            Text("Llamar a $nombre", color = zionCyan, fontSize = 12.sp,
                                fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Text("$nombre · sin teléfono registrado", color = zionTextSecondary, fontSize = 12.sp)
                    }
                }
                // The resolve link appears only when the row carries an alertaDeEquipoId, and the
                // whole row is handed to onAlerta, not just the id.
                if (fila.alertaDeEquipoId != null) {
                    TextButton(
                        onClick = { onAlerta(fila) },
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text("Ir a resolverla", color = zionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

internal val llamarAlAsesorLabel: @Composable RowScope.() -> Unit = { Text("Llamar al asesor", color = ZionDarkBg, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

internal val verSuActividadLabel: @Composable RowScope.() -> Unit = { Text("Ver su actividad", color = ZionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

internal val yaLoAtendiLabel: @Composable RowScope.() -> Unit = { Text("Ya lo atendí", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
