/*
 * Supplies fixed composable lambdas for slot content: one icon-only refresh button and several
 * row-scoped bodies made of an icon with a label or a label alone. Colors come from the shared
 * theme values. Because each lambda is a val on an object, callers always receive the same
 * instance and no new closure is allocated when they recompose.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionRed
import com.bravirel.agent.ui.theme.zionTextPrimary

internal object ComposableSingletonsAlertsScreen {
    /**
     * This lambda has no RowScope receiver, unlike the rest, so it fits slots typed as a plain
     * composable, such as an icon button's content. No visible text sits beside it, so the
     * "Actualizar" description is what screen readers announce.
     */
    internal val iconoActualizar: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Actualizar", tint = zionCyan)
    }

    /**
     * The icon-and-label pairs below share one shape: a 16.dp icon with a null description, a
     * small spacer, and 12.sp text in the same tint as the icon.
     */
    internal val iconoYTextoSilenciar: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.VolumeOff, null, Modifier.size(16.dp), tint = zionTextPrimary)
        Spacer(Modifier.width(4.dp))
        Text("Silenciar", color = zionTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val iconoYTextoProbarLaSirena: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NotificationsActive, null, Modifier.size(16.dp), tint = zionRed)
        Spacer(Modifier.width(6.dp))
        Text("Probar la sirena", color = zionRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Both the icon and the text use the dark background color instead of a light one, and this
     * label is ExtraBold where its siblings are Bold.
     */
    internal val iconoYTextoLlamar: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, null, Modifier.size(16.dp), tint = zionDarkBg)
        Spacer(Modifier.width(6.dp))
        Text("Llamar", color = zionDarkBg, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }

    internal val iconoYTextoLlamarAlAlterno: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, null, Modifier.size(16.dp), tint = zionCyan)
        Spacer(Modifier.width(6.dp))
        Text("Alterno", color = zionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoAlertasEnPantallaCompleta: @Composable RowScope.() -> Unit = {
        Text("Alertas en pantalla completa")
    }

    internal val textoMostrarSobreOtrasApps: @Composable RowScope.() -> Unit = {
        Text("Mostrar sobre otras apps")
    }

    internal val textoActivarInicioAutomatico: @Composable RowScope.() -> Unit = {
        Text("Activar «Inicio automático»")
    }

    internal val textoBateriaSinRestricciones: @Composable RowScope.() -> Unit = {
        Text("Batería: «Sin restricciones»")
    }

    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text("Reintentar", color = zionDarkBg, fontWeight = FontWeight.Bold)
    }
}
