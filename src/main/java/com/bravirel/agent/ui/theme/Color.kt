/*
 * Defines two fixed palettes, a dark one and a brighter solar one, plus a set of zion getters that
 * choose between them. Each getter checks ZionPaleta.solar on every access and stores nothing, so
 * code reading a color gets the palette of the current mode.
 */
package com.bravirel.agent.ui.theme

import androidx.compose.ui.graphics.Color

// Tema oscuro (el de siempre).
val OscuroBg = Color(0xFF0B1220)
val OscuroCardBg = Color(0xFF141D2F)
val OscuroCardBorder = Color(0xFF26344D)
val OscuroCyan = Color(0xFF22D3EE)
val OscuroAmber = Color(0xFFF59E0B)
val OscuroGreen = Color(0xFF22C55E)
val OscuroRed = Color(0xFFF87171)
val OscuroViolet = Color(0xFFA78BFA)
val OscuroAzulEscudo = Color(0xFF3B82F6)
val OscuroTextPrimary = Color(0xFFF1F5F9)
val OscuroTextSecondary = Color(0xFF94A3B8)
val OscuroTextMuted = Color(0xFF64748B)

// Modo solar: claro y con más contraste para leer a pleno sol.
val SolarBg = Color(0xFFF5F2EA)
val SolarCardBg = Color(0xFFFFFFFF)
val SolarCardBorder = Color(0xFFD4CFC4)
val SolarCyan = Color(0xFF0E7490)
val SolarAmber = Color(0xFFB45309)
val SolarGreen = Color(0xFF15803D)
val SolarRed = Color(0xFFB91C1C)
val SolarViolet = Color(0xFF6D28D9)
val SolarAzulEscudo = Color(0xFF1D4ED8)
/**
 * Solar primary text uses the same value as the dark background, 0xFF0B1220, which gives dark text
 * on the light SolarBg.
 */
val SolarTextPrimary = Color(0xFF0B1220)
val SolarTextSecondary = Color(0xFF334155)
/**
 * Muted text has the same value, 0xFF64748B, in both palettes, so this role looks identical in
 * either mode.
 */
val SolarTextMuted = Color(0xFF64748B)

// Los colores de la app siguen a ZionPaleta.solar: quien los lee se recompone al cambiar el modo.
val zionDarkBg: Color get() = if (ZionPaleta.solar) SolarBg else OscuroBg
/**
 * These getters have no backing field. A color copied once into a local variable or a remembered
 * value will not follow a later mode change.
 */
val zionCardBg: Color get() = if (ZionPaleta.solar) SolarCardBg else OscuroCardBg
val zionCardBorder: Color get() = if (ZionPaleta.solar) SolarCardBorder else OscuroCardBorder
val zionCyan: Color get() = if (ZionPaleta.solar) SolarCyan else OscuroCyan
val zionAmber: Color get() = if (ZionPaleta.solar) SolarAmber else OscuroAmber
val zionGreen: Color get() = if (ZionPaleta.solar) SolarGreen else OscuroGreen
val zionRed: Color get() = if (ZionPaleta.solar) SolarRed else OscuroRed
val zionViolet: Color get() = if (ZionPaleta.solar) SolarViolet else OscuroViolet
val zionAzulEscudo: Color get() = if (ZionPaleta.solar) SolarAzulEscudo else OscuroAzulEscudo
val zionTextPrimary: Color get() = if (ZionPaleta.solar) SolarTextPrimary else OscuroTextPrimary
val zionTextSecondary: Color get() = if (ZionPaleta.solar) SolarTextSecondary else OscuroTextSecondary
val zionTextMuted: Color get() = if (ZionPaleta.solar) SolarTextMuted else OscuroTextMuted
