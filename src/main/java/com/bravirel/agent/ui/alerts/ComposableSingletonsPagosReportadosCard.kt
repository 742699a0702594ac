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

/**
 * All entries capture no state, so each is created once and reused on every recomposition instead
 * of being reallocated.
 */
internal object ComposableSingletonsPagosReportadosCard {
    /**
     * maxLines = 1 keeps the label on one line; on a narrow button the text is clipped rather than
     * making the button taller.
     */
    internal val `lambda$1850087958`: @Composable RowScope.() -> Unit = {
        Text(
            "Revisar pago",
            color = zionDarkBg,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }

    internal val `lambda$_1646898378`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Call, null, Modifier.size(18.dp), tint = zionCyan)
        Spacer(Modifier.width(6.dp))
        Text("Llamar", color = zionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Entries typed () -> Unit, with no RowScope receiver, fit plain label slots rather than row
     * content.
     */
    internal val `lambda$_914750019`: @Composable () -> Unit = {
        Text("Referencia")
    }

    internal val `lambda$739797926`: @Composable () -> Unit = {
        Text("Motivo (el cliente lo verá)")
    }

    internal val `lambda$_54283723`: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = zionTextSecondary)
    }

    internal val `lambda$_1283377431`: @Composable () -> Unit = {
        Text("Monto del compromiso (USD)")
    }

    internal val `lambda$_61117294`: @Composable () -> Unit = {
        Text("Nota (opcional)")
    }

    internal val `lambda$_468257882`: @Composable RowScope.() -> Unit = {
        Text("Ahora no", color = zionTextSecondary)
    }
}
