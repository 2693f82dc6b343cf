/*
 * Holds two shared composable pieces for authentication screens: a close icon and a sign-out
 * button body. Both are created once inside the object and reused on every composition.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object AuthComponentsSingletons {
	/**
	 * Has no size modifier, so it keeps Icon's default size. The gray tint is fixed here and does
	 * not come from the theme.
	 */
	internal val CloseIcon: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Default.Close,
				contentDescription = "Close",
				tint = Color.Gray,
			)
		}

	/**
	 * Lays out a 16 dp exit icon, a 6 dp gap and a bold 13 sp label along the row. The
	 * auto-mirrored icon flips in right-to-left layouts.
	 */
	internal val SignOutButtonContent: @Composable RowScope.() -> Unit =
		{
			Icon(
				imageVector = Icons.AutoMirrored.Filled.ExitToApp,
				contentDescription = "Sign Out",
				modifier =
					Modifier.size(
						16.dp,
					),
			)
			Spacer(modifier = Modifier.width(6.dp))
			Text(
				text = "Sign Out",
				fontSize = 13.sp,
				fontWeight = FontWeight.Bold,
			)
		}
}
