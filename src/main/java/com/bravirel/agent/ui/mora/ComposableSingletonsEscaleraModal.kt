package com.bravirel.agent.ui.mora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Holds the RowScope.() -> Unit lambda used as TextButton content inside EscaleraModal.
 */
internal object ComposableSingletonsEscaleraModal {

    /**
     * "Cerrar" button content — Text("Cerrar", color=zionTextSecondary).
     */
    val lambda: @Composable RowScope.() -> Unit = { Text("Cerrar", color = zionTextSecondary) }
}
