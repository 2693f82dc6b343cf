/*
 * Defines the app's fixed palette as Compose colors in 0xAARRGGBB form. Theme.kt maps most of them
 * into a Material color scheme, and Type.kt bakes the text colors into the type styles.
 */
package com.lanmeren.app.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Brand Red ───
val LanmerenRed = Color(0xFFE50914)
val LanmerenRedDark = Color(0xFF99070F)
val LanmerenRedBright = Color(0xFFFF2A3C)
val LanmerenRedGlow = Color(0x66FF2A3C)

// ─── Backgrounds ───
val LanmerenBgBlack = Color(0xFF090A0E)
val LanmerenSurface = Color(0xFF13151D)
val LanmerenSurfaceElevated = Color(0xFF1B1E2B)
val LanmerenCard = Color(0xFF161822)
val LanmerenBorder = Color(0xFF272A3C)
/**
 * Alpha 0x2B is 43/255, about 17% opaque white, so this border tints whatever lies beneath it.
 */
val LanmerenBorderSubtle = Color(0x2BFFFFFF)

// ─── Glass ───
val LanmerenGlassNav = Color(0xD910121A)
val LanmerenGlassOverlay = Color(0xB3000000)

// ─── Text ───
val LanmerenTextPrimary = Color(0xFFFFFFFF)
val LanmerenTextSecondary = Color(0xFFB4B9C8)
val LanmerenTextMuted = Color(0xFF7E8497)

// ─── Rating ───
val LanmerenRatingGold = Color(0xFFFFB800)

// ─── Accent colors ───
val LanmerenAccentBlue = Color(0xFF387BFF)
val LanmerenAccentEmerald = Color(0xFF10B981)
