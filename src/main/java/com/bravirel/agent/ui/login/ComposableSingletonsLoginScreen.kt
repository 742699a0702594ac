/*
 * Keeps the fixed text and icon pieces of a sign-in screen as composable lambda values in one
 * object, so each lambda instance is created once and reused. Some values are Row-scoped contents
 * styled in cyan, and the others are plain unscoped slot contents such as field labels and leading
 * icons.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.zionCyan

internal object ComposableSingletonsLoginScreen {
    /**
     * The RowScope receiver lays out the 24 dp icon, the 10 dp gap and the bold label side by side
     * in the enclosing Row.
     */
    internal val iconoYTextoIngresarConHuella: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Fingerprint, "Huella", Modifier.size(24.dp), zionCyan)
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Ingresar con huella",
            color = zionCyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The text sets no color or size, so its styling comes from whatever slot renders it.
     */
    internal val textoCorreoElectronico: @Composable () -> Unit = {
        Text(text = "Correo electrónico")
    }

    /**
     * A null content description marks this icon as decorative for accessibility services.
     */
    internal val iconoCorreo: @Composable () -> Unit = {
        Icon(Icons.Default.Mail, null, tint = zionCyan)
    }

    internal val textoContrasena: @Composable () -> Unit = {
        Text(text = "Contraseña")
    }

    internal val iconoContrasena: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null, tint = zionCyan)
    }

    /**
     * Row-scoped like the fingerprint content, but at 12 sp and Medium weight.
     */
    internal val textoOlvidasteTuContrasena: @Composable RowScope.() -> Unit = {
        Text(
            text = "¿Olvidaste tu contraseña?",
            color = zionCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val textoPostulateAqui: @Composable RowScope.() -> Unit = {
        Text(
            text = "¿Quieres ser asesor o supervisor? Postúlate aquí",
            color = zionCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
