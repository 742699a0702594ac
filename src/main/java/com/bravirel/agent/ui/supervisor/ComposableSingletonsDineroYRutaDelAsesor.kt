/*
 * Keeps this screen's fixed button labels as composable lambdas created once inside an object, so
 * their instances are shared and not rebuilt on each recomposition. Every member takes a RowScope
 * receiver, so each fits row-shaped button content. Colors come from the zion theme constants: red
 * for textoAnular, secondary text color for textoCancelar, cyan for the retry label and dark
 * background for the route button.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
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
import com.bravirel.agent.ui.theme.zionTextSecondary

// Shared composable lambdas used by the advisor's cash and route screen.
internal object ComposableSingletonsDineroYRutaDelAsesor {

    /**
     * Cyan, bold and 13sp, the same size and weight as textoAnular, which differs only in its
     * color and word.
     */
    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(
            "Reintentar",
            color = zionCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Content of the button that builds the route.
    internal val iconoYTextoArmarRuta: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AddLocationAlt,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = zionDarkBg
        )
        Spacer(Modifier.width(6.dp))
        Text("Armar ruta", color = zionDarkBg, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Red sets this label apart from the cyan retry label of the same size.
     */
    internal val textoAnular: @Composable RowScope.() -> Unit = {
        Text(
            "Anular",
            color = zionRed,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Keeps the theme's default size and weight; only the color is set.
     */
    internal val textoCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = zionTextSecondary)
    }
}
