/*
 * Holds the fixed pieces of supervisor-screen UI as composable lambdas stored in the vals of one
 * object. Each lambda is created once, when the object initializes, and the same instance is
 * handed out on every recomposition. Each value is a label, heading, icon or loading indicator
 * with fixed text, colour and type size from the Zion theme colours. None takes parameters or
 * reads state. A lambda's receiver type decides which slot it can fill: RowScope for row-scoped
 * content such as Material 3 button bodies, LazyItemScope and LazyGridItemScope for list and grid
 * items, and no receiver for title, label, placeholder or icon slots.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

// Shared, capture-free composable content used by the supervisor screens.
internal object ComposableSingletonsSupervisorScreens {

    /**
     * Secondary colour at default weight makes this look quieter than the bold, coloured action
     * labels elsewhere in this object.
     */
    internal val textoTodaviaNo: @Composable RowScope.() -> Unit = {
        Text("Todav\u00eda no", color = ZionTextSecondary)
    }

    /**
     * Having no receiver lets this bold heading fill plain slots such as a dialog title.
     */
    internal val textoYaAtendisteEsto: @Composable () -> Unit = {
        Text("\u00bfYa atendiste esto?", color = ZionTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text("Reintentar", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * The icon shows no text, so contentDescription "Actualizar" is what accessibility services
     * announce for it. The tint matches the cyan action labels.
     */
    internal val iconoActualizar: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Actualizar", tint = ZionCyan)
    }

    internal val textoCerrar: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The box fills the width of the grid cell it sits in and adds 40 dp above and below. The
     * centred spinner therefore occupies an area 80 dp taller than the indicator itself.
     */
    internal val cargandoEquipo: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 40.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = ZionCyan)
        }
    }

    /**
     * A lineHeight of 19 sp on a fontSize of 13 sp gives about 1.46 times line spacing, which
     * suits this long message that wraps over several lines.
     */
    internal val textoTodaviaNoTienesAsesores: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "Todav\u00eda no tienes asesores asignados. En la Torre de Control se asigna cada asesor a su supervisor.",
            color = ZionTextSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }

    internal val textoBuscarAsesorOZona: @Composable () -> Unit = {
        Text("Buscar asesor o zona")
    }

    internal val textoPedirCorteZAUnAsesor: @Composable RowScope.() -> Unit = {
        Text("Pedir un corte Z a un asesor", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * The four section headings share 12 sp, ExtraBold and 0.6 sp letter spacing. Only the colour
     * differs: cyan here, amber for the other three. A new heading should copy these values to
     * match.
     */
    internal val textoCortesPorCerrar: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cortes por cerrar",
            color = ZionCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    internal val textoDebenSuCorte: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Deben su corte",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    /**
     * Row action labels such as this one use 12 sp bold text in the action's colour. Dialog
     * confirm labels like textoConfirmarForzarCierre keep the same colour but fall back to the
     * default size.
     */
    internal val textoForzarCierre: @Composable RowScope.() -> Unit = {
        Text("Forzar cierre", color = ZionAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoSobrantesPorAclarar: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Sobrantes por aclarar",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    /**
     * textoResolverSobrante and textoResolverDiscrepancia render identical text and style, but
     * they are separate values. Editing one leaves the other unchanged.
     */
    internal val textoResolverSobrante: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoDiscrepanciasPorGestionar: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Discrepancias por gestionar",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    internal val textoLlamar: @Composable RowScope.() -> Unit = {
        Text("Llamar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoAnotar: @Composable RowScope.() -> Unit = {
        Text("Anotar", color = ZionTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoResolverDiscrepancia: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val textoGuardar: @Composable RowScope.() -> Unit = {
        Text("Guardar", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * The Cancelar labels for annotation, resolution, corte Z, sobrante, forced close and
     * devolución are separate lambdas with the same text and colour. Each one that should change
     * must be edited on its own.
     */
    internal val textoCancelarAnotacion: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    /**
     * Having no receiver fits a text field's label or placeholder slot, which is where these
     * prompt texts can go.
     */
    internal val textoQuePasoYQueDijoElAsesor: @Composable () -> Unit = {
        Text("\u00bfQu\u00e9 pas\u00f3? \u00bfQu\u00e9 dijo el asesor?")
    }

    internal val textoConfirmarResolucion: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontWeight = FontWeight.Bold)
    }

    internal val textoCancelarResolucion: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val textoComoSeResolvio: @Composable () -> Unit = {
        Text("C\u00f3mo se resolvi\u00f3")
    }

    internal val textoCancelarCorteZ: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val tituloPedirCorteZ: @Composable () -> Unit = {
        Text("Pedir un corte Z", color = ZionTextPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * "Obligatorio" appears only in the label text. Nothing in this value requires the field to be
     * filled.
     */
    internal val textoMotivoObligatorio: @Composable () -> Unit = {
        Text("Motivo (obligatorio)")
    }

    internal val textoCancelarSobrante: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val textoQuePasoObligatorio: @Composable () -> Unit = {
        Text("Qu\u00e9 pas\u00f3 (obligatorio)")
    }

    internal val textoConfirmarForzarCierre: @Composable RowScope.() -> Unit = {
        Text("Forzar cierre", color = ZionAmber, fontWeight = FontWeight.Bold)
    }

    internal val textoCancelarForzarCierre: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    /**
     * The ten-letter minimum is shown only as text. This value does not check the input length.
     */
    internal val textoMotivoDeDiezLetras: @Composable () -> Unit = {
        Text("Motivo (al menos 10 letras)")
    }

    /**
     * textoEfectivoRecibidoDelCorte and textoEfectivoRecibidoDeLaEntrega display the same USD
     * amount label as independent values.
     */
    internal val textoEfectivoRecibidoDelCorte: @Composable () -> Unit = {
        Text("Efectivo que recibiste (USD)")
    }

    internal val textoDevolver: @Composable RowScope.() -> Unit = {
        Text("Devolver", color = ZionAmber, fontWeight = FontWeight.Bold)
    }

    internal val textoCancelarDevolucion: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val textoMotivo: @Composable () -> Unit = {
        Text("Motivo")
    }

    internal val textoEfectivoRecibidoDeLaEntrega: @Composable () -> Unit = {
        Text("Efectivo que recibiste (USD)")
    }

    /**
     * Secondary colour keeps the refusal muted, while still bold so it reads as an action.
     */
    internal val textoNoAprobar: @Composable RowScope.() -> Unit = {
        Text("No aprobar", color = ZionTextSecondary, fontWeight = FontWeight.Bold)
    }

    /**
     * This is the only value in this object drawn in ZionRed.
     */
    internal val textoAprobarCandado: @Composable RowScope.() -> Unit = {
        Text("Aprobar candado", color = ZionRed, fontWeight = FontWeight.Bold)
    }
}
