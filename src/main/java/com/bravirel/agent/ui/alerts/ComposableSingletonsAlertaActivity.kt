/*
 * Holds ready-made composable lambdas that fill row-scoped content slots, such as button bodies,
 * with either a bold label or an icon followed by a label. Each one is a val on an object, so
 * every access returns the same lambda instance rather than a new one on each recomposition.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAlertaActivity {
    internal val textoDesbloquearParaVer: @Composable RowScope.() -> Unit = {
        Text("DESBLOQUEAR PARA VER", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The icon has a null content description, so screen readers skip it and read only the text
     * after it. The 10.dp spacer separates the two.
     */
    internal val iconoYTextoVerUbicacionEnElMapa: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Map, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text("VER UBICACIÓN EN EL MAPA", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoVerAlertas: @Composable RowScope.() -> Unit = {
        Text("Ver alertas")
    }

    internal val textoCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }
}
