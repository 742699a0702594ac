/*
 * Exposes the same palette under capitalized Zion names. Each one is a getter that forwards to its
 * zion counterpart on every read, so these follow ZionPaleta.solar exactly as the originals do.
 */
package com.bravirel.agent.ui.theme

import androidx.compose.ui.graphics.Color

// Los mismos colores bajo los nombres Zion*, que también siguen a ZionPaleta.solar.
val ZionDarkBg: Color get() = zionDarkBg
val ZionCardBg: Color get() = zionCardBg
val ZionCardBorder: Color get() = zionCardBorder
val ZionCyan: Color get() = zionCyan
val ZionAmber: Color get() = zionAmber
val ZionGreen: Color get() = zionGreen
val ZionRed: Color get() = zionRed
val ZionViolet: Color get() = zionViolet
val ZionAzulEscudo: Color get() = zionAzulEscudo
val ZionTextPrimary: Color get() = zionTextPrimary
val ZionTextSecondary: Color get() = zionTextSecondary
val ZionTextMuted: Color get() = zionTextMuted
