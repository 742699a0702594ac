/*
 * Holds the fixed Compose contents (labels, icons and button bodies) of the cobro modal. Each is a
 * lambda stored once as a val in a singleton object, so every call site reuses the same instance.
 * None of them reads state, so what each one draws never changes. The lambdas typed as RowScope
 * extensions can only be invoked where a RowScope receiver exists, such as a Button's content
 * slot. The plain lambdas fit any label or icon slot.
 */
package com.bravirel.agent.ui.cobro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Contenidos composables fijos (textos, iconos y botones) del modal de cobro.
 */
internal object ComposableSingletonsCobroModal {

    /**
     * This lambda has the same text and color as textoFinalizarCobroGuardado, but it is a separate
     * instance, so either one can change without affecting the other.
     */
    internal val textoFinalizarRecibo: @Composable RowScope.() -> Unit = {
        Text(
            text = "Finalizar",
            color = zionTextPrimary,
        )
    }

    /**
     * contentDescription is set here, so screen readers announce this icon, unlike the Share icons
     * below.
     */
    internal val iconoCerrarSinCobrar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar sin cobrar",
            tint = zionTextSecondary,
        )
    }

    internal val textoNumeroDeReferenciaComprobante: @Composable () -> Unit = {
        Text(text = "Número de referencia / comprobante")
    }

    /**
     * The 12 dp padding sits on the Text itself, so any container holding it gets the inset
     * without adding its own.
     */
    internal val textoNoEsElReciboOficial: @Composable () -> Unit = {
        Text(
            text = "Este NO es el recibo oficial: es la constancia de que lo cobraste. " +
                "El recibo numerado llega cuando el cobro se envíe, y lo verás en tu historial. " +
                "No sumará a tu caja hasta entonces.",
            modifier = Modifier.padding(12.dp),
            color = zionTextPrimary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }

    /**
     * contentDescription is null because the Text beside it already names the action. The 8 dp
     * Spacer keeps the icon and the label apart within the row.
     */
    internal val iconoYTextoCompartirPorWhatsapp: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = zionDarkBg)
        Spacer(Modifier.width(8.dp))
        Text("Compartir por WhatsApp", color = zionDarkBg, fontWeight = FontWeight.Bold)
    }

    /**
     * This lambda uses the same zionDarkBg text color as the share contents, but it has no icon
     * and uses a smaller 13 sp ExtraBold font.
     */
    internal val textoFirmarCompromisoPorElResto: @Composable RowScope.() -> Unit = {
        Text(
            "Firmar compromiso por el resto",
            color = zionDarkBg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * The icon, the 8 dp spacing and the zionDarkBg tint match the WhatsApp content exactly. Only
     * the label text differs.
     */
    internal val iconoYTextoCompartirComprobanteProvisional: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = zionDarkBg)
        Spacer(Modifier.width(8.dp))
        Text(
            "Compartir comprobante provisional",
            color = zionDarkBg,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This is identical in output to textoFinalizarRecibo, but it is kept as its own instance for
     * the saved-cobro flow.
     */
    internal val textoFinalizarCobroGuardado: @Composable RowScope.() -> Unit = {
        Text(
            text = "Finalizar",
            color = zionTextPrimary,
        )
    }
}
