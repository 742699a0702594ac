/*
 * Defines reusable composable lambdas for the client-portfolio screen: a refresh icon, a
 * search-field placeholder and leading icon, and three lazy-list item bodies for loading, no
 * assigned clients and no search matches. Because each is a top-level val, every caller gets the
 * same lambda instance rather than a new one on each recomposition. The LazyItemScope receivers
 * let the item bodies be passed as lazy list item content, while the plain lambdas suit slot
 * parameters such as icons and placeholders.
 */
package com.bravirel.agent.ui.cartera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextSecondary

/** Composable lambdas compiladas una sola vez en el class-init. */

val refreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Actualizar",
        tint = ZionCyan,
    )
}

/**
 * Fills the row width with 32 dp padding and centers the spinner, so the indicator sits in the
 * middle of the list rather than at the start edge.
 */
val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = ZionCyan)
    }
}

/**
 * Shares its padding, color and 13 sp size with noResultsText, so both empty-state messages look
 * alike.
 */
val noClientsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Todavía no tienes clientes asignados. Cuando el socio o tu supervisor " +
            "te asigne clientes, aparecerán aquí.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = ZionTextSecondary,
        fontSize = 13.sp,
    )
}

val searchPlaceholder: @Composable () -> Unit = {
    Text("Buscar por nombre o teléfono…", fontSize = 13.sp)
}

/**
 * A null contentDescription keeps this decorative icon out of accessibility announcements, since
 * the placeholder text already describes the field.
 */
val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null, tint = ZionTextMuted)
}

val noResultsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Ningún cliente coincide con lo que buscas.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = ZionTextSecondary,
        fontSize = 13.sp,
    )
}
