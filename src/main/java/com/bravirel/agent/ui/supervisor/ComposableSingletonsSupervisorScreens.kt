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
     * Each val holds a lambda that captures nothing, so one instance serves every composition.
     * Callers that pass it as a slot get the same object each time, which lets Compose skip
     * recomposing that slot. The RowScope receiver fits Row-scoped content slots, such as a
     * button's content. These cannot be passed where a plain () -> Unit is expected.
     */
    internal val `lambda$_1516320205`: @Composable RowScope.() -> Unit = {
        Text("Todav\u00eda no", color = ZionTextSecondary)
    }

    /**
     * Lambdas with no receiver fit plain slots, such as a dialog title, a text field label or
     * placeholder, or an icon.
     */
    internal val `lambda$_939376968`: @Composable () -> Unit = {
        Text("\u00bfYa atendiste esto?", color = ZionTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_1461004348`: @Composable RowScope.() -> Unit = {
        Text("Reintentar", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * contentDescription is what accessibility services announce for this icon, since it shows no
     * text of its own.
     */
    internal val `lambda$1201658846`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Actualizar", tint = ZionCyan)
    }

    internal val `lambda$602919955`: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The LazyGridItemScope receiver limits this to grid item content. Using it in a LazyColumn
     * would need a LazyItemScope lambda instead.
     */
    internal val `lambda$_1399667294`: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 40.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxWidth with center alignment keeps the spinner horizontally centred across the
            // item, and the 40.dp vertical padding keeps it off the neighbouring content.
            CircularProgressIndicator(color = ZionCyan)
        }
    }

    internal val `lambda$1479354607`: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "Todav\u00eda no tienes asesores asignados. En la Torre de Control se asigna cada asesor a su supervisor.",
            color = ZionTextSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }

    internal val `lambda$921674211`: @Composable () -> Unit = {
        Text("Buscar asesor o zona")
    }

    internal val `lambda$_1511810241`: @Composable RowScope.() -> Unit = {
        Text("Pedir un corte Z a un asesor", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    /**
     * These four section headers share a 12.sp size, ExtraBold weight and 0.6.sp letter spacing,
     * and differ only in colour. Changing one alone makes the headers look uneven.
     */
    internal val `lambda$1873923605`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cortes por cerrar",
            color = ZionCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    internal val `lambda$1739340916`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Deben su corte",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    /**
     * This 12.sp "Forzar cierre" is kept apart from the default-size one further down, so the two
     * can sit in different places with different sizes.
     */
    internal val `lambda$_409722734`: @Composable RowScope.() -> Unit = {
        Text("Forzar cierre", color = ZionAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1604758227`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Sobrantes por aclarar",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    internal val `lambda$_1251237317`: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1470175538`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Discrepancias por gestionar",
            color = ZionAmber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp
        )
    }

    internal val `lambda$_132779341`: @Composable RowScope.() -> Unit = {
        Text("Llamar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1391985838`: @Composable RowScope.() -> Unit = {
        Text("Anotar", color = ZionTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$518352471`: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$591465712`: @Composable RowScope.() -> Unit = {
        Text("Guardar", color = ZionCyan, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1353347023`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val `lambda$_1188308710`: @Composable () -> Unit = {
        Text("\u00bfQu\u00e9 pas\u00f3? \u00bfQu\u00e9 dijo el asesor?")
    }

    internal val `lambda$_341888625`: @Composable RowScope.() -> Unit = {
        Text("Resolver", color = ZionGreen, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$419992686`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val `lambda$_2121663047`: @Composable () -> Unit = {
        Text("C\u00f3mo se resolvi\u00f3")
    }

    internal val `lambda$_583311894`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val `lambda$202680430`: @Composable () -> Unit = {
        Text("Pedir un corte Z", color = ZionTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_48902529`: @Composable () -> Unit = {
        Text("Motivo (obligatorio)")
    }

    internal val `lambda$_1787239464`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val `lambda$_1290680285`: @Composable () -> Unit = {
        Text("Qu\u00e9 pas\u00f3 (obligatorio)")
    }

    internal val `lambda$_1384962669`: @Composable RowScope.() -> Unit = {
        Text("Forzar cierre", color = ZionAmber, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_623081358`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    /**
     * The ten-letter minimum is only stated in the label. Nothing in this lambda enforces it, so
     * the wording must match whatever check the field's value goes through.
     */
    internal val `lambda$1130230205`: @Composable () -> Unit = {
        Text("Motivo (al menos 10 letras)")
    }

    /**
     * The same label text appears in another val below, so a wording change needs to be made in
     * both.
     */
    internal val `lambda$_1369362023`: @Composable () -> Unit = {
        Text("Efectivo que recibiste (USD)")
    }

    internal val `lambda$1086000961`: @Composable RowScope.() -> Unit = {
        Text("Devolver", color = ZionAmber, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_758113591`: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = ZionTextSecondary)
    }

    internal val `lambda$_855212649`: @Composable () -> Unit = {
        Text("Motivo")
    }

    internal val `lambda$549935008`: @Composable () -> Unit = {
        Text("Efectivo que recibiste (USD)")
    }

    internal val `lambda$_57101521`: @Composable RowScope.() -> Unit = {
        Text("No aprobar", color = ZionTextSecondary, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_114326586`: @Composable RowScope.() -> Unit = {
        Text("Aprobar candado", color = ZionRed, fontWeight = FontWeight.Bold)
    }
}
