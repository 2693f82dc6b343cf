/*
 * Holds two shared composable pieces for a bottom sheet: a custom drag handle and a close icon.
 * Both use translucent white, so they depend on a dark surface behind them.
 */
package com.lanmeren.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$DownloadOptionsBottomSheetKt` {
	/**
	 * Replaces the default handle size with a 36 by 4 dp bar at 30% white.
	 */
	internal val `lambda_1`: @Composable () -> Unit =
		{
			BottomSheetDefaults.DragHandle(
				width = 36.dp,
				height = 4.dp,
				color = Color.White.copy(
					alpha = 0.3f,
				),
			)
		}

	/**
	 * At 70% white, the close icon is brighter than the handle.
	 */
	internal val `lambda_2`: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Default.Close,
				contentDescription = "Close",
				tint = Color.White.copy(
					alpha = 0.7f,
				),
			)
		}
}
