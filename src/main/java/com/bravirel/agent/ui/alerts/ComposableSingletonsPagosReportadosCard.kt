/*
 * Provides constant composable lambdas for slot content: row-scoped button bodies and plain labels
 * with no receiver. Each is a val on an object, so the same instance is returned on every access.
 * Colors come from the shared theme values.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextSecondary

internal object ComposableSingletonsPagosReportadosCard {
    /**
     * With maxLines = 1 the label stays on a single line, so a narrow container clips it rather
     * than growing taller.
     */
    internal val textoRevisarPago: @Composable RowScope.() -> Unit = {
        Text(
            "Revisar pago",
            color = zionDarkBg,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }

    /**
     * The icon is 18.dp and has a null description, so the "Llamar" text next to it is the only
     * label that is spoken.
     */
    internal val iconoYTextoLlamar: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Call, null, Modifier.size(18.dp), tint = zionCyan)
        Spacer(Modifier.width(6.dp))
        Text("Llamar", color = zionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Lambdas typed as a plain composable with no RowScope receiver fit slots such as a text
     * field's label.
     */
    internal val textoReferencia: @Composable () -> Unit = {
        Text("Referencia")
    }

    internal val textoMotivoQueVeElCliente: @Composable () -> Unit = {
        Text("Motivo (el cliente lo verá)")
    }

    internal val textoCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = zionTextSecondary)
    }

    internal val textoMontoDelCompromisoUsd: @Composable () -> Unit = {
        Text("Monto del compromiso (USD)")
    }

    internal val textoNotaOpcional: @Composable () -> Unit = {
        Text("Nota (opcional)")
    }

    internal val textoAhoraNo: @Composable RowScope.() -> Unit = {
        Text("Ahora no", color = zionTextSecondary)
    }
}
