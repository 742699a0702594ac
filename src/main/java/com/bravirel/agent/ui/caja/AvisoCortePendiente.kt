package com.bravirel.agent.ui.caja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.CortesLogica
import com.bravirel.agent.data.EstadoCorte
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionRed

/**
 * Aviso del corte pendiente en todas las pestañas del asesor: qué falta y el
 * siguiente paso (hacer el corte en Caja si lo resuelve él; cobrar sigue abierto).
 */
@Composable
fun AvisoCortePendiente(estado: EstadoCorte?, onIrACaja: () -> Unit, onIrARuta: () -> Unit) {
    val texto = CortesLogica.textoAviso(estado) ?: return
    // Rojo si ni siquiera puede empezar su jornada.
    val color = if (CortesLogica.puedeTrabajar(estado)) ZionAmber else ZionRed
    Column(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(texto, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Row {
            if (CortesLogica.loResuelveElAsesor(estado)) {
                TextButton(onClick = onIrACaja) { Text("Hacer mi corte", color = ZionCyan, fontWeight = FontWeight.Bold) }
            }
            if (CortesLogica.puedeCobrar(estado)) {
                TextButton(onClick = onIrARuta) { Text("Seguir cobrando", color = ZionCyan) }
            }
        }
    }
}
