/*
 * Holds one shared instance of each slot lambda: a close icon with a spoken name, a bold dark
 * "Entendido" label, an email field label and a decorative mail icon.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Because each value is created once, passing it as slot content hands Compose the same lambda on
 * every recomposition.
 */
internal object ComposableSingletonsRecuperarPasswordModal {
    /**
     * Named "Cerrar" because the icon is all this slot shows, so screen readers need something to
     * announce.
     */
    internal val iconoCerrar: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cerrar", tint = zionTextSecondary)
    }

    /**
     * Dark text meant for an accent-coloured confirm button. The RowScope receiver matches a
     * Button content slot.
     */
    internal val textoEntendido: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido",
            color = zionDarkBg,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * There is no RowScope receiver because a text field's label slot takes a plain composable.
     */
    internal val textoCorreoElectronicoRegistrado: @Composable () -> Unit = {
        Text(text = "Correo electrónico registrado")
    }

    /**
     * Null description: accessibility services skip this decorative icon.
     */
    internal val iconoCorreo: @Composable () -> Unit = {
        Icon(Icons.Default.Mail, null, tint = zionCyan)
    }
}
