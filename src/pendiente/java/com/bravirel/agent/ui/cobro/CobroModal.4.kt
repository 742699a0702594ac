package com.bravirel.agent.ui.cobro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.MontoEscrito
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.SaldoACobrar
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextSecondary

/** Click handler of the 14sp option chips: stores the chosen value. */
internal fun setDetailText(s: String, state: MutableState<String>) {
    // Overwrites the stored value without checking it, so an empty string is stored as-is.
    state.value = s
}

/** Click handler of the 13sp option chips: stores the chosen value. */
internal fun setOptionText(s: String, state: MutableState<String>) {
    // The body matches setDetailText.
    state.value = s
}

/**
 * Shows what is owed and, when something is overdue, a chip that writes that amount into
 * montoState through MontoEscrito.paraCampo.
 */
@Composable
private fun cobroSummaryColumn(
    cobrar: SaldoACobrar,
    vencido: Double,
    montoState: MutableState<String>,
    montoLabel: String,
    selectedState: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "${cobrar.cuotasVencidas} cuotas por pagar hasta hoy",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Debe ${Montos.usd(cobrar.vencidoUsd)} hasta hoy, de ${Montos.usd(cobrar.saldoTotalUsd)} que quedan del préstamo.",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        // The chip appears only when vencido is positive, so zero or a negative value hides it. It
        // fills from the vencido parameter, not from cobrar.vencidoUsd shown above.
        if (vencido > 0) {
            Spacer(Modifier.height(8.dp))
            val amt = vencido
            // Tapping fills the amount field with everything due up to today
            Surface(
                modifier = Modifier.clickable { montoState.value = MontoEscrito.paraCampo(amt) },
                shape = RoundedCornerShape(8.dp),
                color = ZionAmber,
            ) {
                // Reads selectedState.value here, so the label recomposes whenever the selection
                // changes. The amount itself is not part of the label.
                Text(
                    text = "Cobrar todo hasta hoy · $montoLabel ${selectedState.value}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = ZionDarkBg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun boxedLabel13(isActive: Boolean, text: String) {
    // boxedLabel13 and boxedLabel14 differ only in font size, so keep their padding and colors in
    // step.
    Box(
        modifier = Modifier.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Active labels use the dark background color and inactive ones the secondary text color.
        Text(
            text = text,
            color = if (isActive) ZionDarkBg else ZionTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun boxedLabel14(isActive: Boolean, text: String) {
    Box(
        modifier = Modifier.padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (isActive) ZionDarkBg else ZionTextSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
