/*
 * Composable content for one day chip: it shows the text that MiEquipoLogica.etiquetaDia builds
 * from the day and today, in bold.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.MiEquipoLogica
import com.bravirel.agent.ui.theme.zionDarkBg

internal class ArmarRutaDialogDiaLabel(
    private val dia: String,
    private val diaHoy: String,
    private val activa: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val texto = MiEquipoLogica.etiquetaDia(dia, diaHoy)
        // ArmarRutaDiasItemContent passes activa as true when it fills the chip with zionCyan, so
        // the text switches from the theme's onBackground colour to zionDarkBg.
        Text(
            text = texto,
            color = if (activa) zionDarkBg else MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
