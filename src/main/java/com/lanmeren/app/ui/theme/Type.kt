/*
 * Builds the app's type scale: one font family registered under six weights, and a Material 3
 * Typography that fills every display, headline, title, body and label slot with that family.
 * LanmerenTheme passes this value to MaterialTheme, so any composable reading
 * MaterialTheme.typography gets these styles. Sizes step down from 57sp to 10sp. Within the larger
 * groups the weight falls from Black toward Normal, while labels stay bold or semi-bold for small
 * text. Each style carries its own color from Color.kt, so text color follows the style chosen
 * rather than the surface the text sits on.
 */
package com.lanmeren.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanmeren.app.R

/**
 * Every weight entry points at the same resource, R.font.plus_jakarta_sans, so each weight renders
 * with whatever glyphs that one resource supplies. Compose picks the entry whose declared weight
 * matches the requested one. A style asking for an unlisted weight, say Light (300), is matched to
 * the closest listed weight, here Normal (400), since nothing lighter exists. Each listed weight
 * is declared as present, so Compose treats it as real and does not synthesize bold for Bold or
 * Black requests.
 */
val LanmerenFontFamily =
        FontFamily(
                Font(R.font.plus_jakarta_sans, FontWeight.Normal),
                Font(R.font.plus_jakarta_sans, FontWeight.Medium),
                Font(R.font.plus_jakarta_sans, FontWeight.SemiBold),
                Font(R.font.plus_jakarta_sans, FontWeight.Bold),
                Font(R.font.plus_jakarta_sans, FontWeight.ExtraBold),
                Font(R.font.plus_jakarta_sans, FontWeight.Black),
        )

/**
 * Every TextStyle here sets a color, so a Text given one of these styles and no color argument
 * uses the style's color instead of LocalContentColor. For example, labelLarge text inside a
 * filled button stays LanmerenTextPrimary whatever content color the button provides, and bodyLarge
 * stays LanmerenTextSecondary even on a surface whose onSurface is white. Line height sets the
 * vertical rhythm: bodyLarge uses 22sp over 14sp, about 1.57 times, while displayLarge uses 64sp
 * over 57sp, about 1.12 times. Negative letter spacing tightens the large faces. Positive spacing
 * widens the labels, up to 0.8sp on the 10sp labelSmall, which is 8% of its size.
 */
val Typography =
        Typography(
                // Display
                displayLarge =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Black,
                                fontSize = 57.sp,
                                lineHeight = 64.sp,
                                letterSpacing = (-0.25).sp,
                                color = LanmerenTextPrimary,
                        ),
                displayMedium =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 45.sp,
                                lineHeight = 52.sp,
                                color = LanmerenTextPrimary,
                        ),
                displaySmall =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 36.sp,
                                lineHeight = 44.sp,
                                color = LanmerenTextPrimary,
                        ),

                // Headline
                headlineLarge =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Black,
                                fontSize = 30.sp,
                                lineHeight = 36.sp,
                                letterSpacing = (-0.5).sp,
                                color = LanmerenTextPrimary,
                        ),
                headlineMedium =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 22.sp,
                                lineHeight = 28.sp,
                                letterSpacing = (-0.3).sp,
                                color = LanmerenTextPrimary,
                        ),
                headlineSmall =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp,
                                lineHeight = 26.sp,
                                letterSpacing = (-0.2).sp,
                                color = LanmerenTextPrimary,
                        ),

                // Title
                titleLarge =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp,
                                lineHeight = 24.sp,
                                letterSpacing = (-0.2).sp,
                                color = LanmerenTextPrimary,
                        ),
                titleMedium =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp,
                                lineHeight = 20.sp,
                                color = LanmerenTextPrimary,
                        ),
                titleSmall =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = LanmerenTextPrimary,
                        ),

                // Body
                bodyLarge =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Normal,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                                color = LanmerenTextSecondary,
                        ),
                bodyMedium =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Normal,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                                color = LanmerenTextSecondary,
                        ),
                bodySmall =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Normal,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                                color = LanmerenTextMuted,
                        ),

                // Label
                labelLarge =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp,
                                lineHeight = 16.sp,
                                letterSpacing = 0.4.sp,
                                color = LanmerenTextPrimary,
                        ),
                labelMedium =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                                letterSpacing = 0.5.sp,
                                color = LanmerenTextSecondary,
                        ),
                labelSmall =
                        TextStyle(
                                fontFamily = LanmerenFontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                                letterSpacing = 0.8.sp,
                                color = LanmerenTextPrimary,
                        ),
        )
