/*
 * Keeps the texts for confirming that a piece of equipment was received as composable lambdas held
 * in an object, so each use gets the same instance.
 */
package com.bravirel.agent.ui.perfil

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextPrimary

/**
 * Textos fijos para confirmar que se recibió un equipo: el encabezado y los
 * contenidos de sus dos botones.
 */
internal object ActivosUiLambdas {
    /**
     * It has no RowScope receiver, unlike the two button texts, so it fits any plain composable
     * slot.
     */
    internal val textoConfirmarRecibi: @Composable () -> Unit =
    {
        Text(
            text = "Confirmar que lo recibí",
            color = zionTextPrimary,
            fontWeight = FontWeight.ExtraBold
        )
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so it can be passed
     * there as it is.
     */
    internal val textoTodaviaNo: @Composable RowScope.() -> Unit =
    {
        Text(
            text = "Todavía no",
            color = zionCyan,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * It is drawn in the dark background color, so it needs a light surface behind it to be
     * readable.
     */
    internal val textoLoRecibi: @Composable RowScope.() -> Unit = {
        Text(
            text = "Lo recibí",
            color = zionDarkBg,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
