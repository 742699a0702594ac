/*
 * A signature pad that records finger drags into a shared FirmaEstado and draws them on a Canvas.
 * Each drag starts a fresh in-progress stroke in `actual`, grows it point by point, and on release
 * moves it into `trazos` or discards it. The Canvas redraws every finished stroke plus the live
 * one whenever it runs. A row underneath shows a status read from `estado.valida` and a button
 * that calls `estado.borrar()`.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.hypot

import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionGreen

/**
 * Pad de firma sobre Canvas con gestos táctiles (detectDragGestures). Los trazos se
 * acumulan en [FirmaEstado]. [modifier] se aplica a la columna contenedora.
 */
@Composable
fun FirmaPad(estado: FirmaEstado, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // onSizeChanged stores the box's pixel size in `estado.tamano`. pointerInput is keyed to
        // Unit, so the gesture detector is not restarted when the pad recomposes.
        Box(
            Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color.White, RoundedCornerShape(10.dp))
                .border(1.dp, ZionCardBorder, RoundedCornerShape(10.dp))
                .onSizeChanged { estado.tamano = it }
                .pointerInput(Unit) {
                    // A stroke is committed on drag end only if it has at least two points,
                    // because dibuja draws nothing for shorter lists. A cancelled drag drops the
                    // stroke without committing it.
                    detectDragGestures(
                        onDragStart = { p -> estado.actual = listOf(p) },
                        onDragEnd = {
                            if (estado.actual.size >= 2) estado.trazos.add(estado.actual)
                            estado.actual = emptyList()
                        },
                        onDragCancel = { estado.actual = emptyList() },
                        onDrag = { change, _ ->
                            val p = change.position
                            val u = estado.actual.lastOrNull()
                            // Descarta puntos casi duplicados y limita el total de puntos.
                            if ((u == null || hypot(p.x - u.x, p.y - u.y) >= 3f) &&
                                estado.puntos < 5000
                            ) {
                                // A point is kept only if it lies at least 3 px from the previous
                                // one and `estado.puntos` is under 5000. Moving from (10,10) to
                                // (12,12) gives about 2.83 px and is skipped, while (12,13) gives
                                // about 3.61 px and is kept. Each append builds a new list.
                                estado.actual = estado.actual + p
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The grey baseline sits at 0.78 of the canvas height, inset 24 px on each side. For a
            // canvas 400 px tall, it lies at y = 312.
            Canvas(Modifier.fillMaxSize()) {
                // dibuja joins consecutive points with straight segments in a single Path. Round
                // caps and joins soften the corners between segments.
                val dibuja = { t: List<Offset> ->
                    if (t.size >= 2) {
                        val path = Path()
                        path.moveTo(t.first().x, t.first().y)
                        t.drop(1).forEach { path.lineTo(it.x, it.y) }
                        drawPath(
                            path, Color(0xFF0F172A),
                            style = Stroke(width = 5f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                }
                // Finished strokes are drawn first and the live stroke last, so it appears on top.
                estado.trazos.forEach { dibuja(it) }
                dibuja(estado.actual)
                // Línea de base suave (referencia visual).
                drawLine(
                    Color(0xFFCBD5E1), Offset(24f, size.height * 0.78f),
                    Offset(size.width - 24f, size.height * 0.78f), strokeWidth = 2f,
                )
            }
            // The hint disappears as soon as a drag starts, because onDragStart makes `actual`
            // non-empty.
            if (estado.trazos.isEmpty() && estado.actual.isEmpty()) {
                Text(
                    "Firma del cliente aquí, con el dedo",
                    Modifier.align(Alignment.Center),
                    color = Color(0xFF94A3B8), fontSize = 13.sp,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Green or amber status text, chosen only by `estado.valida`.
            Text(
                if (estado.valida) "✓ Firma lista" else "Falta la firma",
                color = if (estado.valida) ZionGreen else ZionAmber,
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            // Clearing is handled entirely by FirmaEstado.borrar.
            TextButton(onClick = { estado.borrar() }) { Text("↺ Borrar firma") }
        }
    }
}
