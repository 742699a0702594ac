/*
 * Provides Compose helpers for safe-area padding, dialogs and a fixed-size bar label.
 * ZionProveerInsets captures the host window's safe-drawing insets into LocalZionInsets.
 * ZionDialogo opens a full-screen dialog window and pads its content through
 * zionAreaSeguraDialogo, which compares those captured insets with where the dialog's root view
 * actually sits. ZionAlertDialog draws a Material-style card on top of ZionDialogo. The provider
 * must wrap the call site for the measured path to run; without it, the dialog falls back to plain
 * safeDrawingPadding.
 */
package com.bravirel.agent.ui.comun

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Modifier para áreas principales (NO dialogs).
 * Aplica solo padding seguro general.
 */
fun Modifier.zionAreaSegura() = this.safeDrawingPadding()

/**
 * A null default means no ZionProveerInsets is above the caller, and zionAreaSeguraDialogo uses
 * that as its signal to fall back to safeDrawingPadding.
 */
val LocalZionInsets =
    androidx.compose.runtime.compositionLocalOf<androidx.compose.foundation.layout.PaddingValues?> {
        null
    }

/**
 * Proveedor de insets seguros para diálogos.
 */
@Composable
fun ZionProveerInsets(content: @Composable () -> Unit) {
    // The insets are read in the composition where this is called, so they describe the host
    // window, not any dialog window opened later inside content.
    CompositionLocalProvider(
        LocalZionInsets provides WindowInsets.safeDrawing.asPaddingValues(),
        content = content
    )
}

/**
 * Calcula el padding interno que ocupa el IME dentro del diálogo.
 */
@Composable
fun Modifier.zionAreaSeguraDialogo(): Modifier {
    val ins = LocalZionInsets.current ?: return this.safeDrawingPadding()
    val vista = LocalView.current
    val densidad = LocalDensity.current
    val ctx = LocalContext.current

    // Walks the ContextWrapper chain until it finds an Activity; the sequence ends when a context
    // is not a wrapper. If no Activity is found, medir does nothing and the initial padding stays.
    val actividad = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>().firstOrNull()

    val topPx = with(densidad) { ins.calculateTopPadding().roundToPx() }
    val bottomPx = with(densidad) { ins.calculateBottomPadding().roundToPx() }

    // Padding starts at the host's full top and bottom insets, as if the dialog covered the whole
    // screen. These states have no keys, so later changes reach them only through medir.
    var imeTopPx by remember { mutableIntStateOf(topPx) }
    var imeBottomPx by remember { mutableIntStateOf(bottomPx) }

    // Keyed so that a new activity, view or inset value creates a new callback that captures the
    // current topPx and bottomPx.
    val medir = remember(actividad, vista, topPx, bottomPx) {
        { coordenadas: androidx.compose.ui.layout.LayoutCoordinates ->
            val ventana = actividad?.window
            val dec = ventana?.decorView
            if (dec != null) {
                val altoDec = dec.height
                val locRoot = IntArray(2).also { vista.rootView.getLocationOnScreen(it) }
                val yRojo = locRoot[1]
                val finRojo = yRojo + vista.rootView.height

                // Example with topPx 96, bottomPx 48 and decor height 2400. If the root sits at y
                // 0 with height 2400, top is 96 and bottom is max(2400 - 2352, 0) = 48. If the
                // keyboard resizes the root to 1500, bottom is max(1500 - 2352, 0) = 0. If the
                // root starts at y 120, top is max(96 - 120, 0) = 0.
                val nuevoTop = kotlin.math.max(topPx - yRojo, 0)
                val nuevoBottom = kotlin.math.max(finRojo - (altoDec - bottomPx), 0)

                // Writing state triggers a new layout, which runs this callback again. Writing
                // only on change stops that cycle once the values settle.
                if (nuevoTop != imeTopPx) imeTopPx = nuevoTop
                if (nuevoBottom != imeBottomPx) imeBottomPx = nuevoBottom
            }
        }
    }

    // The measurement reads the root view and the decor view rather than the coordinates it
    // receives; the resulting pixel values are converted back to dp for the padding.
    return this
        .onGloballyPositioned(medir)
        .padding(
            start = 0.dp,
            top = with(densidad) { imeTopPx.toDp() },
            end = 0.dp,
            bottom = with(densidad) { imeBottomPx.toDp() },
        )
}


/**
 * AlertDialog Zion: ancho entre 280 y 560 dp; el texto ocupa
 * como mucho el espacio vertical restante.
 */

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ZionAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.surface, // color personalizable
    properties: DialogProperties = DialogProperties()
) {
    // Only the back-press, outside-click and secure-policy settings reach the window, because
    // ZionDialogo rebuilds the DialogProperties.
    ZionDialogo(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        // The 24dp padding comes before widthIn, so the card itself is 280 to 560dp wide and sits
        // inside that margin.
        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(min = 280.dp, max = 560.dp)
                .fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(28.dp),
            color = containerColor,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                title?.let {
                    Box(Modifier.padding(bottom = 16.dp)) {
                        CompositionLocalProvider(
                            androidx.compose.material3.LocalContentColor provides
                                    MaterialTheme.colorScheme.onSurface
                        ) {
                            androidx.compose.material3.ProvideTextStyle(
                                MaterialTheme.typography.headlineSmall
                            ) {
                                it()
                            }
                        }
                    }
                }

                text?.let {
                    // weight with fill false lets the text shrink below its natural height when
                    // the dialog is height-limited, so the title and buttons keep their space.
                    Box(Modifier.weight(1f, fill = false)) {
                        CompositionLocalProvider(
                            androidx.compose.material3.LocalContentColor provides
                                MaterialTheme.colorScheme.onSurfaceVariant
                        ) {
                            androidx.compose.material3.ProvideTextStyle(
                                MaterialTheme.typography.bodyMedium
                            ) {
                                it()
                            }
                        }
                    }
                }

                // FlowRow moves the buttons onto a new line when they do not fit side by side.
                // Composing dismiss before confirm, with End arrangement, puts confirm at the
                // right edge.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(
                        8.dp,
                        Alignment.End
                    ),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    dismissButton?.invoke()
                    confirmButton()
                }
            }
        }
    }
}

/**
 * Diálogo a pantalla completa sobre el fondo del tema,
 * con el área segura aplicada al contenido.
 */
@Composable
fun ZionDialogoPantallaCompleta(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean = true,
    content: @Composable () -> Unit
) {
    // The handler is always enabled, so when dismissOnBackPress is false a back press is still
    // consumed, just without any action.
    BackHandler { if (dismissOnBackPress) onDismissRequest() }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Box(Modifier.fillMaxSize().zionAreaSegura()) {
            content()
        }
    }
}

/**
 * Envoltorio de diálogos Compose con opción de "click outside" configurable.
 **/
/**
 * Diálogo personalizado de Zion que mide IME y barras seguras dentro del diálogo.
 */
@Composable
fun ZionDialogo(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit
) {
    // Turning off the platform default width and decor fitting makes the dialog window span the
    // screen. zionAreaSeguraDialogo then supplies the insets. Any other caller-supplied properties
    // are not carried over.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = properties.dismissOnBackPress,
            dismissOnClickOutside = properties.dismissOnClickOutside,
            securePolicy = properties.securePolicy,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        val view = LocalView.current
        // If the view's parent is not a DialogWindowProvider, window is null and the soft-input
        // mode is left unchanged.
        val window = (view.parent as? DialogWindowProvider)?.window
        // La ventana del diálogo se redimensiona cuando aparece el teclado.
        window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        val dismissOnClickOutside = properties.dismissOnClickOutside

        // This box fills the whole dialog window, so any tap not consumed by the inner content box
        // counts as a tap outside.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(dismissOnClickOutside) {
                    detectTapGestures {
                        if (properties.dismissOnClickOutside) onDismissRequest()
                        // si es false, ignoramos el toque externo
                    }
                }
                .zionAreaSeguraDialogo(),
            contentAlignment = Alignment.Center
        ) {
            // Taps on the dialog's own content are consumed here so they do not reach the
            // full-window detector above.
            Box(Modifier.pointerInput(Unit) { detectTapGestures { } }) {
                content()
            }
        }

    }
}

/**
 * Texto compacto con escala fija para Bottom Bar.
 * Evita texto gigante por 'Large/Largest Font'.
 */
@Composable
fun EtiquetaBarraInferior(texto: String) {
    // Only fontScale is replaced and the density is kept, so 12.sp renders at the same size as
    // 12dp whatever the system font size is.
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density = base.density, fontScale = 1f)
    ) {
        // The unbounded wrapContentWidth lets the label measure wider than its slot, and Clip
        // trims whatever overflows instead of wrapping it or adding an ellipsis.
        androidx.compose.material3.Text(
            text = texto,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            modifier = Modifier.wrapContentWidth(unbounded = true)
        )
    }
}
