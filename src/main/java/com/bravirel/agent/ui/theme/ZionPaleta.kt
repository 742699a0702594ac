package com.bravirel.agent.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Paleta global de Zion. Snapshot observable: los composables que leen
 * [solar] se recomponen cuando cambia el tema. Se alimenta desde
 * [ZionAgentTheme].
 */
object ZionPaleta {
    /**
     * Starts false, matching the dark default of ZionAgentTheme, until the theme writes it.
     */
    var solar by mutableStateOf(false)
}
