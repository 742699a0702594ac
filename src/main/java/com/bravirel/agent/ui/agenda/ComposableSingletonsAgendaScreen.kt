/*
 * Provides fixed Compose content for the agenda screen as top-level values: a section heading, a
 * loading spinner, an empty-day message, reminder and call button contents, and the titles, labels
 * and button texts for annulling a commitment and adding a reminder. None takes parameters or
 * reads state, so one shared instance can be passed wherever the slot is needed. The receiver type
 * decides where each fits: LazyItemScope values go inside lazy-list item blocks, RowScope values
 * inside Row-based content, and plain ones in any composable slot.
 */
package com.bravirel.agent.ui.agenda

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAlert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionViolet

/**
 * Violet, extra-bold, letter-spaced heading that sits as its own list item above the returns still
 * to be collected.
 */
internal val `lambda-967680710`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Devoluciones por recoger",
        color = ZionViolet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp
    )
}

/**
 * The 30 dp padding and full width keep the loading item tall and the spinner centred, instead of
 * collapsing to the indicator's size.
 */
internal val `lambda-907307389`: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ZionCyan)
    }
}

/**
 * The trailing 140 dp spacer leaves blank room below the message at the end of the list.
 */
internal val `lambda-1406768985`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Nada pendiente para este día. Los compromisos se firman al cobrar un abono parcial o al registrar la visita «Prometió pagar».",
        modifier = Modifier.padding(vertical = 20.dp), color = ZionTextSecondary, fontSize = 13.sp, lineHeight = 18.sp
    )
    Spacer(Modifier.height(140.dp))
}

/**
 * This icon stands alone, so it carries the content description that screen readers announce.
 */
internal val `lambda-2104789007`: @Composable () -> Unit = {
    Icon(Icons.Default.AddAlert, contentDescription = "Nuevo recordatorio")
}

/**
 * Description is null here because the "Recordatorio" text beside the icon already labels it.
 */
internal val `lambda--1194932327`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AddAlert, contentDescription = null); Spacer(Modifier.width(6.dp)); Text("Recordatorio", fontWeight = FontWeight.ExtraBold)
}

/**
 * Icon and text share ZionCyan so the call action reads as one tinted unit.
 */
internal val `lambda--1552766938`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Phone, null, Modifier.size(16.dp), tint = ZionCyan); Spacer(Modifier.width(4.dp))
    Text("Llamar", color = ZionCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

internal val `lambda--1481914602`: @Composable RowScope.() -> Unit = {
    Text("Anular", color = ZionTextSecondary, fontSize = 12.sp)
}

internal val `lambda-818002739`: @Composable () -> Unit = {
    Text("Anular compromiso", fontWeight = FontWeight.Bold)
}

internal val `lambda-49185348`: @Composable () -> Unit = {
    Text("Motivo")
}

/**
 * The bold "Anular" marks the confirming choice, while the "Cancelar" below stays plain.
 */
internal val `lambda--193606111`: @Composable RowScope.() -> Unit = {
    Text("Anular", fontWeight = FontWeight.Bold)
}

internal val `lambda--716985169`: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

internal val `lambda-737727863`: @Composable () -> Unit = {
    Text("Nuevo recordatorio", fontWeight = FontWeight.Bold)
}

internal val `lambda--1122097210`: @Composable () -> Unit = {
    Text("¿Qué no se te puede olvidar?")
}

/**
 * The text uses ZionDarkBg rather than the default colour.
 */
internal val `lambda-2126783945`: @Composable RowScope.() -> Unit = {
    Text("Guardar", color = ZionDarkBg, fontWeight = FontWeight.Bold)
}

internal val `lambda--1322457477`: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
