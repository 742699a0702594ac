/*
 * Holds one prebuilt composable lambda drawing a small 12 sp caption in the secondary text color.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.zionTextSecondary

internal object ComposableSingletonsCapturaDocumento {
    /**
     * The RowScope receiver means it fits only slots typed as Row content, such as Material 3
     * button content.
     */
    internal val textoElegirDeLaGaleria: @Composable RowScope.() -> Unit = {
        Text(
            text = "o elegir de la galería",
            color = zionTextSecondary,
            fontSize = 12.sp
        )
    }
}
