/*
 * Renders a route day label as bold 13sp padded text, taking its wording from
 * MiEquipoLogica.etiquetaDia and its color from whether the day is the active one.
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
import com.bravirel.agent.data.RutaDeAsesor
import com.bravirel.agent.ui.theme.zionDarkBg

/** Etiqueta del día de la ruta. */
@Composable
internal fun EtiquetaDiaRuta(d: String?, r: RutaDeAsesor?, activa: Boolean) {
    // A null route passes null as today's value to etiquetaDia.
    val texto = MiEquipoLogica.etiquetaDia(d, r?.hoy)
    // Active days use zionDarkBg, and all others follow the theme's onBackground color.
    val color =
        if (activa) zionDarkBg else MaterialTheme.colorScheme.onBackground

    Text(
        text = texto,
        color = color,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
    )
}
