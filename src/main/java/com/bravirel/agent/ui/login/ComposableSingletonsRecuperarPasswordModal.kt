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

internal object ComposableSingletonsRecuperarPasswordModal {
    /**
     * Named "Cerrar" because the icon is all this slot shows, so screen readers need something to
     * announce.
     */
    internal val `lambda$922129153`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cerrar", tint = zionTextSecondary)
    }

    internal val `lambda$1536664592`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido",
            color = zionDarkBg,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$763403710`: @Composable () -> Unit = {
        Text(text = "Correo electrónico registrado")
    }

    /**
     * Null description: accessibility services skip this decorative icon.
     */
    internal val `lambda$_180591108`: @Composable () -> Unit = {
        Icon(Icons.Default.Mail, null, tint = zionCyan)
    }
}
