package com.bravirel.agent.ui.actualizacion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionTextPrimary

/**
 * Contenidos composables sin captura de los botones del banner de actualización,
 * compartidos como instancias únicas.
 */
internal object ComposableSingletonsActualizacionCard {

    /**
     * No color is set, so this text follows the content color supplied by whatever container hosts
     * it.
     */
    val actualizarAhora: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar ahora", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The fixed zionTextPrimary color overrides any content color the hosting container provides.
     */
    val masTarde: @Composable RowScope.() -> Unit = {
        Text(text = "Más tarde", color = zionTextPrimary, fontSize = 13.sp)
    }
}
