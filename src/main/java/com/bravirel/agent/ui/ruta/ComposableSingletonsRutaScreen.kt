/*
 * Holds the route screen's fixed UI pieces as composable lambdas stored in object properties.
 * These pieces are icons, short labels, a live badge, a pending-payment badge, a late-payment row
 * and button contents. Each lambda is created once, and the same reference is returned on every
 * read. None takes parameters, so callers can pass them straight into slot parameters. Lambdas
 * with a RowScope receiver can only run inside a row scope, such as Material 3 button content,
 * while the plain ones fit any composable slot.
 */
package com.bravirel.agent.ui.ruta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCyan
import com.bravirel.agent.ui.theme.zionDarkBg
import com.bravirel.agent.ui.theme.zionTextMuted
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * As an object, it initialises its properties on first access and shares them with every caller,
 * and internal limits them to this module.
 */
internal object ComposableSingletonsRutaScreen {

    // <editor-fold defaultstate="collapsed" desc="compose">

    internal val iconoActualizar: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh, contentDescription = "Actualizar",
            tint = zionCyan
        )
    }

    /**
     * No color or style is set, so the text falls back to the surrounding content color and text
     * style of whatever slot renders it.
     */
    internal val textoBuscarEnTuRuta: @Composable () -> Unit = {
        Text("Buscar en tu ruta…", fontSize = 13.sp)
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val iconoBuscar: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, tint = zionTextMuted)
    }

    /**
     * Sized to 16dp, below the 24dp default icon size, so it stays compact beside other content.
     */
    internal val iconoBorrarBusqueda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, null, tint = zionTextMuted,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * The RowScope receiver matches a row-based content slot such as a button's, and the text is
     * bold in zionDarkBg.
     */
    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reintentar", color = zionDarkBg,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The badge is an 11dp icon, a 3dp gap and the text, padded 7dp left and right and 3dp top and
     * bottom. That gives a width of 14dp padding plus 14dp for the icon and gap, plus the text
     * width.
     */
    internal val etiquetaEnVivo: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, and the "En vivo" text beside it carries the meaning for
            // accessibility.
            Icon(
                Icons.Default.MyLocation, null, tint = zionCyan,
                modifier = Modifier.size(11.dp)
            )
            Spacer(Modifier.width(3.dp))
            Text(
                text = "En vivo", color = zionCyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }

    /**
     * Same layout as etiquetaEnVivo but with 9dp/5dp padding, a 14dp icon, a 5dp gap and a
     * zionAmber icon instead of zionCyan.
     */
    internal val etiquetaCobroGuardadoPendiente: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.CloudUpload, null, tint = zionAmber,
                modifier = Modifier.size(14.dp)
            )
            Spacer(Modifier.width(5.dp))
            // Colored from MaterialTheme.colorScheme.onBackground, so the text follows the active
            // color scheme while the icon keeps zionAmber.
            Text(
                text = "Cobro guardado · pendiente de enviar",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Unlike the decorative icons, this one and iconoLlamar set a content description, so they are
     * announced even when shown without a text label. Both are 20dp.
     */
    internal val iconoRegistrarVisita: @Composable () -> Unit = {
        Icon(
            Icons.Default.EditNote, "Registrar visita",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val iconoLlamar: @Composable () -> Unit = {
        Icon(
            Icons.Default.Phone, "Llamar", modifier = Modifier.size(20.dp),
            tint = zionCyan
        )
    }

    /**
     * Draws the icon, gap and label into the caller's row. softWrap false with maxLines 1 keeps
     * "Cobrar" on one line in a narrow row, so it is clipped rather than wrapped.
     */
    internal val iconoYTextoCobrar: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Payments, null, tint = zionDarkBg,
            modifier = Modifier.size(17.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Cobrar", color = zionDarkBg,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            softWrap = false,
            maxLines = 1
        )
    }

    /**
     * The label gets weight 1f, so it takes all width left after the fixed parts and pushes "aviso
     * · candado" to the right edge. For example, in a 300dp row with 24dp padding, an 18dp icon,
     * an 8dp gap and a 90dp trailing hint, the label gets 160dp.
     */
    internal val filaGestionarLaMora: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Gavel, null, tint = zionAmber,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Gestionar la mora", modifier = Modifier.weight(1f),
                color = zionAmber,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // This hint sets no weight, so it is measured at its natural width before the weighted
            // label receives the remainder.
            Text(
                text = "aviso · candado",
                color = zionTextSecondary, fontSize = 12.sp
            )
        }
    }

    /**
     * Only the font size is set, so the color comes from the slot it is placed in;
     * textoNotaOpcional follows the same rule.
     */
    internal val textoEnCuantosDias: @Composable () -> Unit = {
        Text(
            text = "En cuántos días",
            fontSize = 12.sp
        )
    }

    /**
     * Unlike iconoYTextoCobrar, this label has no wrap or line limit, so the long text can wrap
     * within the width the row gives it.
     */
    internal val iconoYTextoFirmarCompromiso: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Draw, null, tint = zionAmber,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Firmar compromiso con hora y monto", color = zionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    internal val textoNotaOpcional: @Composable () -> Unit = {
        Text(
            text = "Nota (opcional)",
            fontSize = 12.sp
        )
    }

    /**
     * Colored from the theme's onSurfaceVariant, while textoGuardar uses zionDarkBg with
     * extra-bold weight.
     */
    internal val textoCancelar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val textoGuardar: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar", color = zionDarkBg,
            fontWeight = FontWeight.ExtraBold
        )
    }
    // </editor-fold>
}
