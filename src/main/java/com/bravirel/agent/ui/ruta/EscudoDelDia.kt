/*
 * Draws a shield-shaped gauge for the day's collections: the shield fills with animated water up
 * to the fraction of the goal collected, with the percentage shown on top and the amounts shown
 * below. Progress, percentage, total and completion all come from AvanceDelDia for the same
 * cobrado and meta. Two animations drive the Canvas: the water level follows the fraction, and a
 * wave phase restarts whenever cobrado changes. The whole gauge is merged into one accessibility
 * node that reads the same helper text shown under it.
 */
package com.bravirel.agent.ui.ruta

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.AvanceDelDia
import com.bravirel.agent.data.Montos
import com.bravirel.agent.ui.theme.ZionAzulEscudo
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlin.math.min
import kotlin.math.sin

/**
 * Escudo que se llena de agua conforme avanza el cobro del día sobre la
 * meta. Muestra el porcentaje en el centro y, debajo, lo cobrado frente al
 * total. Completo = agua y borde en verde; si no, en azul.
 */
@Composable
fun EscudoDelDia(
    cobrado: Double,
    meta: Double,
    modifier: Modifier = Modifier
) {
    val completo = AvanceDelDia.completo(cobrado, meta)
    val porcentaje = AvanceDelDia.porcentaje(cobrado, meta)
    val total = AvanceDelDia.total(cobrado, meta)
    // A null fraction is treated as 0, so the water drains to empty. Any new target retargets the
    // 700 ms tween from the current level instead of jumping.
    val progreso by animateFloatAsState(
        targetValue = AvanceDelDia.fraccion(cobrado, meta) ?: 0f,
        animationSpec = tween(700),
        label = "nivel"
    )

    // Fase del oleaje: se reinicia con cada cambio de lo cobrado y recorre
    // 6π en 9,6 s a ritmo constante.
    val fase = remember { Animatable(0f) }
    // Keyed on cobrado, so a new amount cancels the running wave and starts it again. After 9.6 s
    // the phase stays at its end value and the wave holds still until cobrado changes.
    LaunchedEffect(cobrado) {
        // Jumping back to 0 is not visible because sin(6π + a) equals sin(a), so the wave shape
        // matches the last frame.
        fase.snapTo(0f)
        fase.animateTo(
            targetValue = 18.8496f,
            animationSpec = tween(durationMillis = 9600, easing = LinearEasing)
        )
    }

    // This single colour is used for both the water and the border, so they always switch colour
    // together.
    val verde = if (completo) ZionGreen else ZionAzulEscudo
    val textoAuxiliar = if (porcentaje == null) {
        "Hoy no hay cobros en tu ruta"
    } else {
        "${Montos.usd(cobrado)} de ${Montos.usd(total)}"
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // The merged description spells out the percentage in words. With no percentage,
                // only the helper text is read.
                contentDescription = if (porcentaje != null) {
                    "Llevas $porcentaje por ciento de tu ruta de hoy: $textoAuxiliar"
                } else {
                    textoAuxiliar
                }
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(width = 140.dp, height = 172.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val vistaW = 53f
                val vistaH = 66f
                // The path spans x 29..79 and y 26..89. Taking the smaller scale keeps its
                // proportions. For example, in a 140×172 box, 140/53≈2.64 and 172/66≈2.61, so the
                // height sets the scale.
                val escala = min(size.width / vistaW, size.height / vistaH)
                // Centra el escudo, cuyo centro está en (54, 57.5) del trazado
                val ox = size.width / 2f - 54f * escala
                // 57.5 is the midpoint of y 26..89, and 54 is the midpoint of x 29..79.
                val oy = size.height / 2f - 57.5f * escala
                fun x(v: Float) = ox + v * escala
                fun y(v: Float) = oy + v * escala

                // The path runs from the top point out to the shoulders and down straight sides.
                // Two cubic curves then meet at the bottom tip (54, 89).
                val escudo = Path().apply {
                    moveTo(x(54f), y(26f))
                    lineTo(x(79f), y(35f))
                    lineTo(x(79f), y(54f))
                    cubicTo(x(79f), y(70.5f), x(68.4f), y(84.5f), x(54f), y(89f))
                    cubicTo(x(39.6f), y(84.5f), x(29f), y(70.5f), x(29f), y(54f))
                    lineTo(x(29f), y(35f))
                    close()
                }

                // Fondo del escudo
                drawPath(escudo, ZionCardBg)

                // Agua recortada al escudo; a tope queda sin oleaje.
                if (progreso > 0f) {
                    clipPath(escudo) {
                        // 63 is the shield's height in path units. Progress 0 puts the level at
                        // the tip (y 89), 1 puts it at the top point (y 26), and 0.5 puts it at
                        // 57.5, the centre.
                        val nivelY = y(89f - progreso * 63f)
                        // A flat surface when full stops the wave troughs from showing background
                        // under the top point.
                        val amplitud = if (progreso >= 0.995f) 0f else 3.dp.toPx()
                        // The polygon runs from bottom-left up to the level, then follows the sine
                        // every 6 px across the canvas. It closes at bottom-right, and the clip
                        // trims it to the shield. With factor 0.035, one wave is about 180 px
                        // long.
                        val ola = Path().apply {
                            moveTo(0f, size.height)
                            lineTo(0f, nivelY)
                            var px = 0f
                            while (px <= size.width) {
                                lineTo(px, sin(0.035f * px + fase.value) * amplitud + nivelY)
                                px += 6f
                            }
                            lineTo(size.width, size.height)
                            close()
                        }
                        // The water is drawn after the background and before the border, so the
                        // stroke covers its edge.
                        drawPath(ola, verde)
                    }
                }

                // Borde del escudo
                drawPath(escudo, verde, style = Stroke(width = 2.dp.toPx()))
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The dash stands in when there is no percentage.
                Text(
                    text = porcentaje?.let { "$it %" } ?: "—",
                    color = ZionTextPrimary,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Light,
                    maxLines = 1
                )
                Text(
                    text = "de tu ruta",
                    color = ZionTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }

        // This is the same text used in the accessibility description above.
        Text(
            text = textoAuxiliar,
            color = ZionTextSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
