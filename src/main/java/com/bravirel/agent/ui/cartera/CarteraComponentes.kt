/*
 * Compose building blocks for a client portfolio screen: a summary card, a row of filter chips,
 * one row per client and a detail dialog for a client. The display strings come from
 * CarteraLogica, Montos and HistorialLogica. These composables only arrange those strings and pass
 * taps back through callbacks, so selection and dialog state live with the caller. The private
 * colorDe gives each client a single status color. That color is reused for the dot, the status
 * pill, the border of overdue rows, and the status and delay lines in the dialog, so list and
 * detail always agree.
 */
package com.bravirel.agent.ui.cartera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.CarteraCliente
import com.bravirel.agent.data.CarteraLogica
import com.bravirel.agent.data.FiltroCartera
import com.bravirel.agent.data.HistorialLogica
import com.bravirel.agent.data.Llamar
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.ResumenCartera
import com.bravirel.agent.ui.agenda.Chip
import com.bravirel.agent.ui.comun.ZionAlertDialog
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * Componentes reutilizables para mostrar la cartera.
 *
 * Reciben datos y emiten taps; los textos se arman en CarteraLogica.
 */

// Color del semáforo del estado, según la prioridad del cliente.
private fun colorDe(c: CarteraCliente): Color = when {
    // Branches are checked in order and the first match wins. A "rojo" client stays red even with
    // zero overdue installments. A client with cuotasVencidas 2 and prestamosVivos 1 is amber, not
    // green.
    c.semaforo == "rojo" -> ZionRed
    c.cuotasVencidas > 0 -> ZionAmber
    c.prestamosVivos > 0 -> ZionGreen
    else -> ZionTextMuted
}

/** Resumen compacto arriba. [mostrarLinea] muestra la línea de resumen sobre los datos. */
@Composable
fun TarjetaResumenCartera(
    r: ResumenCartera,
    modifier: Modifier = Modifier,
    mostrarLinea: Boolean = true,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, ZionCardBorder),
    ) {
        Column(Modifier.padding(14.dp)) {
            // When mostrarLinea is false, both the headline and its spacer are dropped, so the
            // grid starts at the top padding.
            if (mostrarLinea) {
                Text(CarteraLogica.linea(r), color = ZionTextPrimary,
                    fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
            }
            // Each weight(1f) cell takes an equal half of the row. The 10dp spacing sits between
            // the cells.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Dato("Clientes", r.clientes.toString(), ZionTextPrimary, Modifier.weight(1f))
                // The count turns red as soon as any client is in arrears and is green only at
                // exactly zero.
                Dato("En mora", r.enMora.toString(),
                    if (r.enMora > 0) ZionRed else ZionGreen, Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Dato("Deben en total", Montos.usd(r.saldoUsd),
                    ZionTextPrimary, Modifier.weight(1f))
                // When vencidoUsd is null the "Vencido" cell is omitted, and the single weighted
                // "Deben en total" cell takes the whole row. Amounts up to 0.004 count as nothing
                // overdue: 0.003 shows green, while 0.01 shows amber.
                r.vencidoUsd?.let {
                    Dato("Vencido", Montos.usd(it),
                        if (it > 0.004) ZionAmber else ZionGreen, Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun Dato(label: String, value: String, color: Color, modifier: Modifier) {
    // The caller's modifier carries the row weight, so each cell sizes itself as its share of the
    // row.
    Column(modifier) {
        Text(label, color = ZionTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(value, color = color, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Fila de filtros. [conteos] muestra la cantidad junto al rótulo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FiltrosDeCartera(
    conteos: Map<FiltroCartera, Int>,
    actual: FiltroCartera,
    onElegir: (FiltroCartera) -> Unit,
) {
    // FlowRow wraps the chips onto further lines when they don't fit the width, with 6dp gaps both
    // ways.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Every enum value gets a chip, in declaration order. A filter absent from conteos shows
        // "(0)". Only the chip equal to actual is marked selected, and a tap just reports the
        // filter.
        FiltroCartera.values().forEach { f ->
            Chip(
                texto = "${f.rotulo} (${conteos[f] ?: 0})",
                seleccionado = f == actual,
                onClick = { onElegir(f) },
            )
        }
    }
}

/** Fila de un cliente. Tap abre el detalle. */
@Composable
fun FilaDeCartera(
    c: CarteraCliente,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The color is computed once and shared by the dot, the border, the status pill and the delay
    // line.
    val color = colorDe(c)
    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = ZionCardBg,
        border = BorderStroke(1.dp, if (c.cuotasVencidas > 0) color else ZionCardBorder),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The 10dp dot plus the 8dp spacer add up to the 18dp start padding used by the
                // lines below, so they align under the name.
                Box(Modifier.size(10.dp).background(color, CircleShape))
                Spacer(Modifier.width(8.dp))
                // The name takes the leftover width on one line, so the status pill keeps its full
                // size. A null name shows "Cliente".
                Text(
                    c.nombre ?: "Cliente",
                    color = ZionTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // RoundedCornerShape(50) is a percentage, which gives a pill. Its background is
                // the status color at 15% alpha.
                Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.15f)) {
                    Text(
                        CarteraLogica.estado(c),
                        color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            Text(
                CarteraLogica.deuda(c),
                color = ZionTextPrimary, fontSize = 13.sp,
                modifier = Modifier.padding(start = 18.dp, top = 4.dp),
            )
            // The delay line appears only when CarteraLogica.atraso returns text, and it uses the
            // status color.
            CarteraLogica.atraso(c)?.let {
                Text(it, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 18.dp, top = 2.dp))
            }
            // Próximo cobro.
            CarteraLogica.proxima(c)?.let {
                Text(it, color = ZionTextSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 18.dp, top = 2.dp))
            }
        }
    }
}

/** Detalle de un cliente. Acciones: llamar o cerrar. */
@Composable
fun DetalleDeCartera(c: CarteraCliente, onCerrar: () -> Unit) {
    // The context is read during composition because the dialer call happens later, inside the
    // button callback.
    val contexto = LocalContext.current
    // A null result means no dialable number, and it decides whether the call button exists.
    val numero = CarteraLogica.numeroParaMarcar(c.telefono)

    // "Cerrar" uses the confirm slot and "Llamar" the dismiss slot. A tap outside and the close
    // button both call onCerrar.
    ZionAlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(onClick = onCerrar) {
                Text("Cerrar")
            }
        },
        // Sin número marcable no hay botón de llamar.
        dismissButton = if (numero != null) {
            {
                // Starting the call does not close the dialog. Only onCerrar does that.
                TextButton(onClick = { Llamar.marcar(contexto, numero) }) {
                    Text("Llamar")
                }
            }
        } else null,
        title = { Text(c.nombre ?: "Cliente", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Renglon("Estado", CarteraLogica.estado(c), colorDe(c))
                Renglon("Créditos", CarteraLogica.creditos(c))
                // With zero live loans the row reads "Nada", regardless of saldoUsd.
                Renglon("Debe", if (c.prestamosVivos == 0) "Nada" else Montos.usd(c.saldoUsd))
                // This uses the same 0.004 threshold as the summary card. Overdue and late-fee
                // rows are left out when the value is null or that small.
                c.vencidoUsd?.takeIf { it > 0.004 }?.let { Renglon("Vencido", Montos.usd(it), ZionAmber) }
                c.recargoUsd?.takeIf { it > 0.004 }?.let { Renglon("Recargos por mora", Montos.usd(it), ZionAmber) }
                CarteraLogica.atraso(c)?.let { Renglon("Atraso", it, colorDe(c)) }
                // cuotaQueSigue supplies its own title and value. The vencida flag switches the
                // value to amber.
                CarteraLogica.cuotaQueSigue(c)?.let {
                    Renglon(it.titulo, it.valor,
                        if (it.vencida) ZionAmber else ZionTextPrimary)
                }
                // Null or zero counts hide the row. HistorialLogica.plural picks the singular or
                // plural word for the count.
                c.compromisosPendientes?.takeIf { it > 0 }?.let {
                    Renglon("Compromisos de pago",
                        HistorialLogica.plural(it, "pendiente", "pendientes"))
                }
                c.pagosReportadosPendientes?.takeIf { it > 0 }?.let {
                    // Both forms are the same phrase, so the text reads the same for one or many
                    // reports.
                    Renglon("Pagos reportados",
                        HistorialLogica.plural(it, "por confirmar", "por confirmar"))
                }
                // The raw phone number is shown even when it isn't dialable, so this row can
                // appear without a call button.
                c.telefono?.let { Renglon("Teléfono", it) }
            }
        },
    )
}

@Composable
private fun Renglon(label: String, value: String, color: Color = ZionTextPrimary) {
    // The label and value split the width 45/55, so a long value wraps inside its own column
    // instead of pushing the label.
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text(label, color = ZionTextSecondary, fontSize = 13.sp,
            modifier = Modifier.weight(0.45f).padding(end = 8.dp))
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.55f))
    }
}
