/*
 * Holds two composable labels for a pair of dialog actions: a prominent confirm label and a
 * quieter dismiss label. Each is built once and shared by every caller.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

object AppUpdateDialogSingletons {
	/**
	 * The RowScope receiver lets this be passed as row-based button content. It is bold at 15 sp
	 * to stand out from the secondary action.
	 */
	internal val UpdateNowLabel: @Composable RowScope.() -> Unit =
		{
			Text(
				text = "Update Now",
				fontSize = 15.sp,
				fontWeight = FontWeight.Bold,
			)
		}

	/**
	 * Smaller medium-weight text in the theme's secondary color, so it reads as the lesser choice.
	 */
	internal val LaterLabel: @Composable RowScope.() -> Unit =
		{
			Text(
				text = "Later",
				color = LanmerenTextSecondary,
				fontSize = 14.sp,
				fontWeight = FontWeight.Medium,
			)
		}
}
