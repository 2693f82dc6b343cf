/*
 * Wraps content in MaterialTheme with a dark color scheme built from the palette and with the
 * custom typography. The theme is always dark, with no light or dynamic-color branch.
 */
package com.lanmeren.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not passed here, such as error or tertiary, keep the library's dark defaults rather than
 * brand colors.
 */
private val DarkColorScheme =
        darkColorScheme(
                primary = LanmerenRed,
                onPrimary = LanmerenTextPrimary,
                primaryContainer = LanmerenRedDark,
                onPrimaryContainer = LanmerenTextPrimary,
                secondary = LanmerenAccentBlue,
                onSecondary = LanmerenTextPrimary,
                background = LanmerenBgBlack,
                onBackground = LanmerenTextPrimary,
                surface = LanmerenSurface,
                onSurface = LanmerenTextPrimary,
                surfaceVariant = LanmerenCard,
                onSurfaceVariant = LanmerenTextSecondary,
                outline = LanmerenBorder,
        )

@Composable
fun LanmerenTheme(content: @Composable () -> Unit) {
    MaterialTheme(
            colorScheme = DarkColorScheme,
            typography = Typography,
            content = content,
    )
}
