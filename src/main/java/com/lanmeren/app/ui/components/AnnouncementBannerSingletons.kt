/*
 * Holds one composable lambda that draws a small close icon. Because it is a val in an object, it
 * is built once and every caller shares the same instance.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AnnouncementBannerSingletons {
	/**
	 * Draws the rounded close glyph at 16 dp with a fixed slate tint. Its content description
	 * tells screen readers that it dismisses the notice.
	 */
	internal val DismissIcon: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Rounded.Close,
				contentDescription = "Dismiss notice",
				modifier =
					Modifier.size(
						16.dp,
					),
				tint = Color(0xFF64748B),
			)
		}
}
