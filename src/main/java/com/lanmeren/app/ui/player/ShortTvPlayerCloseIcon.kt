/*
 * Shows the same white filled Close icon as ShortTvQualitySheetCloseIcon, labelled "Close" for
 * accessibility services.
 */
package com.lanmeren.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ShortTvPlayerCloseIcon() {
    // The icon itself reacts to no input, so any tap handling belongs to the composable that hosts
    // it.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = Color.White,
    )
}
