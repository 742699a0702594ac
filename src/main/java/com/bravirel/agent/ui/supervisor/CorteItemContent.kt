/*
 * Draws one supervisor card for a cut that is waiting to be closed. The card shows a header with
 * the advisor and the cut type and day, a status line styled by tone, optional surplus and
 * Z-request notes, a line summing up collections, and a tap hint. All inputs are fixed at
 * construction, and invoking the class as a composable only reads them.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.CierreCorteLogica
import com.bravirel.agent.data.CorteACiegasLogica
import com.bravirel.agent.data.CortePorCerrar
import com.bravirel.agent.data.CortesLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * colorTono only takes effect when tono is not CUADRA. cortes supplies only the advisor name.
 */
internal class CorteItemContent(
    private val cerrar: CortePorCerrar,
    private val tono: CorteACiegasLogica.Tono,
    private val colorTono: Color,
    private val cortes: AsesorCortes,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A null nombre falls back to the literal "Asesor".
                Text(
                    text = (cortes.nombre ?: "Asesor"),
                    color = ZionTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The type and the day each pass through CortesLogica formatters and are joined
                // with a middle dot.
                Text(
                    text =
                        ("Corte " + CortesLogica.tipo(cerrar.tipo) + " · " +
                            CortesLogica.diaCorto(cerrar.dia)),
                    color = ZionCyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // CUADRA shows in muted secondary color at normal weight. Every other tone is drawn
            // bold in colorTono.
            Text(
                text = CierreCorteLogica.renglon(cerrar),
                color = if (tono == CorteACiegasLogica.Tono.CUADRA) ZionTextSecondary else colorTono,
                fontSize = 12.sp,
                fontWeight =
                    if (tono == CorteACiegasLogica.Tono.CUADRA) FontWeight.Normal
                    else FontWeight.Bold,
            )
            // This note appears only when CierreCorteLogica.tieneSobrante reports a surplus for
            // this cut.
            if (CierreCorteLogica.tieneSobrante(cerrar)) {
                Text(
                    text = "Sobrante por aclarar: recibe todo el efectivo al cerrar.",
                    color = ZionAmber,
                    fontSize = 12.sp,
                )
            }
            // The line is skipped when zPedido is null. motivo is appended in «» only when it is
            // non-blank: for example, motivo "caja" adds ": «caja»", while a null or blank motivo
            // leaves just the requester.
            cerrar.zPedido?.let { pedido ->
                Text(
                    text =
                        ("Corte Z pedido por " + CorteACiegasLogica.quienPidio(pedido) +
                            (pedido.motivo?.takeIf { it.isNotBlank() }?.let { ": «" + it + "»" } ?: "")),
                    color = ZionTextSecondary,
                    fontSize = 12.sp,
                )
            }
            // A missing resumen or cobros counts as 0 collections.
            val cobros = cerrar.resumen?.cobros?.cantidad ?: 0
            // The weekly total is added only when CortesLogica.tipo yields "Z" for this cut.
            // Totals reach Montos.usd even when they are null.
            Text(
                text =
                    ("Cobros: " + cobros + " · " + Montos.usd(cerrar.resumen?.cobros?.totalUsd) +
                        (if (CortesLogica.tipo(cerrar.tipo) == "Z")
                            " · semana " + Montos.usd(cerrar.resumen?.semana?.cobros?.totalUsd)
                        else "") + " · enviado " + CortesLogica.fechaHoraLocal(cerrar.enviadoAt)),
                color = ZionTextSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Tocar para contar y cerrar el corte",
                color = ZionCyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
