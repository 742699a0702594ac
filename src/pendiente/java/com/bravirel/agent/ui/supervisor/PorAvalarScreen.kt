package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * LazyItemScope receiver lets this be passed as a lazy list item's content, adding a 12 dp gap
 * between entries.
 */
internal val porAvalarListSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

internal val verSoporteLabel: @Composable RowScope.() -> Unit = { Text("Ver soporte (récipe)", color = ZionCyan, fontWeight = FontWeight.Bold) }

/**
 * Secondary colour and normal weight keep Cancelar visually weaker than the bold cyan actions.
 */
internal val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar", color = ZionTextSecondary) }

internal val cerrarLabel: @Composable RowScope.() -> Unit = { Text("Cerrar", color = ZionCyan, fontWeight = FontWeight.Bold) }
