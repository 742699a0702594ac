package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraFront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionSilver

/**
 * Tarjeta de la pantalla de supervisor con el conteo de cuentas que esperan aval.
 * Si la cuenta no tiene permiso para consultar la cola, la tarjeta no se muestra.
 *
 * `refreshKey` re-ejecuta la carga cuando el padre lo incrementa.
 */
@Composable
fun TarjetaPorAvalar(
    apiClient: ApiClient,
    onAbrir: () -> Unit,
    refreshKey: Int = 0,
) {
    var cuenta by remember { mutableStateOf<Int?>(null) }
    var noSePudo by remember { mutableStateOf<String?>(null) }
    var sinPermiso by remember { mutableStateOf(false) }

    // Keyed on refreshKey, so each increment reloads while the remembered state survives. A failed
    // reload keeps the last count, because only success writes cuenta.
    LaunchedEffect(refreshKey) {
        apiClient.fetchPorAvalar(1, true)
            .onSuccess { lista ->
                cuenta = lista.porAvalar
                // A success clears any earlier error or missing permission, so the card reappears
                // on a later refresh.
                noSePudo = null
                sinPermiso = false
            }
            .onFailure {
                noSePudo = it.message
                // Permission is detected only by this exact message text; any other failure keeps
                // the card visible and shows its message instead.
                sinPermiso = it.message == "Tu cuenta no tiene permiso para esto."
            }
    }

    // Sin permiso: la tarjeta no se muestra.
    if (sinPermiso) return

    // A local copy lets the null checks below smart-cast, which the delegated var cannot.
    val enAtencion = cuenta
    // Amber si hay al menos un pendiente, o si no se pudo cargar y no hay cifra que
    // mostrar; verde en cualquier otro caso.
    val hayEvidencia = enAtencion != null && enAtencion > 0
    // The error only shows while no count has ever loaded; an older count stays on screen instead.
    val hayErrorSinCifra = noSePudo != null && enAtencion == null
    val color = when {
        hayErrorSinCifra -> ZionAmber
        hayEvidencia -> ZionAmber
        else -> ZionGreen
    }
    val forma = RoundedCornerShape(14.dp)
    val borde = BorderStroke(1.dp, color.copy(alpha = 0.6f))

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onAbrir),
        shape = forma,
        color = ZionCardBg,
        border = borde,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.CameraFront,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(22.dp),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight gives the text all width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Cuentas por avalar",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = when {
                        noSePudo != null && enAtencion == null -> noSePudo ?: "No se pudo consultar."
                        // Null count with no error means the first load has not finished yet.
                        enAtencion == null -> "Consultando…"
                        enAtencion == 0 -> "Nada que avalar en la cola."
                        // Singular wording for exactly one; two or more use the plural template
                        // below.
                        enAtencion == 1 -> "1 cuenta espera tu aval."
                        else -> "$enAtencion cuentas esperan tu aval."
                    },
                    color = ZionSilver,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
