package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen

/**
 * RowScope receiver matches the content slot of Material3 buttons, so each label can be passed
 * directly as a button's content and shared across uses.
 */
internal val llamarAlAsesorLabel: @Composable RowScope.() -> Unit = { Text("Llamar al asesor", color = ZionDarkBg, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

internal val verSuActividadLabel: @Composable RowScope.() -> Unit = { Text("Ver su actividad", color = ZionCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

internal val yaLoAtendiLabel: @Composable RowScope.() -> Unit = { Text("Ya lo atendí", color = ZionGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
