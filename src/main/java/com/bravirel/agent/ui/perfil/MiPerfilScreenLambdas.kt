/*
 * Keeps the refresh icon as a single composable lambda in an object, so every use gets the same
 * instance.
 */
package com.bravirel.agent.ui.perfil

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bravirel.agent.ui.theme.zionCyan

/**
 * El ícono del botón de actualizar.
 */
internal object MiPerfilScreenLambdas {
    /**
     * The content description gives screen readers a label, since the icon shows no text.
     */
    internal val iconoActualizar: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Actualizar",
            tint = zionCyan
        )
    }
}
