/*
 * Wraps app content in the Zion theme, chosen by the solar flag: it picks the light or dark color
 * scheme, copies the flag into the shared ZionPaleta state, and sets the host Activity's system
 * bars and window background to match. It also caps the font scale at 1.3 before MaterialTheme and
 * ZionProveerInsets receive the content.
 */
package com.bravirel.agent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import com.bravirel.agent.ui.comun.ZionProveerInsets

/**
 * Accent text colors use the dark background, so text on cyan or amber shows in the background
 * tone.
 */
private val DarkColorScheme = darkColorScheme(
    primary = OscuroCyan,
    onPrimary = OscuroBg,
    secondary = OscuroAmber,
    onSecondary = OscuroBg,
    tertiary = OscuroViolet,
    background = OscuroBg,
    onBackground = OscuroTextPrimary,
    surface = OscuroCardBg,
    onSurface = OscuroTextPrimary,
    surfaceVariant = OscuroCardBorder,
    onSurfaceVariant = OscuroTextSecondary,
    error = OscuroRed,
    onError = OscuroTextPrimary
)

/**
 * The light scheme reuses the card background as the text color on accents and on errors.
 */
private val SolarColorScheme = lightColorScheme(
    primary = SolarCyan,
    onPrimary = SolarCardBg,
    secondary = SolarAmber,
    onSecondary = SolarCardBg,
    tertiary = SolarViolet,
    background = SolarBg,
    onBackground = SolarTextPrimary,
    surface = SolarCardBg,
    onSurface = SolarTextPrimary,
    surfaceVariant = SolarCardBorder,
    onSurfaceVariant = SolarTextSecondary,
    error = SolarRed,
    onError = SolarCardBg
)

@Composable
fun ZionAgentTheme(solar: Boolean = false, content: @Composable () -> Unit) {
    // Snapshot global — cualquier composable que lea ZionPaleta se recompone
    if (ZionPaleta.solar != solar) {
        ZionPaleta.solar = solar
    }

    // Iconos de las barras del sistema oscuros en el tema claro.
    val view = LocalView.current
    // Skipped in edit mode, so previews never touch a window.
    if (!view.isInEditMode) {
        SideEffect {
            var ctx = view.context
            // Unwraps ContextWrapper layers until an Activity is found; with none, the SideEffect
            // ends without changes.
            while (ctx is android.content.ContextWrapper && ctx !is android.app.Activity) {
                ctx = ctx.baseContext
            }
            val window = (ctx as? android.app.Activity)?.window ?: return@SideEffect
            val controller = androidx.core.view.WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = solar
            // También en los botones de navegación
            controller.isAppearanceLightNavigationBars = solar
            // Fondo de la ventana con el color de fondo del tema activo
            @Suppress("DEPRECATION")
            window.setBackgroundDrawable(
                android.graphics.drawable.ColorDrawable(
                    (if (solar) SolarBg else OscuroBg).toArgb()
                )
            )
            // Sin forzar el contraste de la barra de navegación
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Runs on API 29 and up only.
                window.isNavigationBarContrastEnforced = false
            }
        }
    }

    // Tope global al escalado de fuentes del sistema (1.3x)
    val baseDensity = LocalDensity.current
    // Density stays unchanged; a system fontScale of 1.5 becomes 1.3, while 1.0 stays 1.0.
    val densityTope = androidx.compose.ui.unit.Density(
        density = baseDensity.density,
        fontScale = minOf(baseDensity.fontScale, 1.3f)
    )

    // Provided outside MaterialTheme, so its typography and all content use the capped scale.
    CompositionLocalProvider(LocalDensity provides densityTope) {
        MaterialTheme(
            colorScheme = if (solar) SolarColorScheme else DarkColorScheme
        ) {
            ZionProveerInsets(content)
        }
    }
}
