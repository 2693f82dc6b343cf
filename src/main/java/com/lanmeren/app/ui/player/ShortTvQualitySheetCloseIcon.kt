/*
 * Shows the filled Close icon in white, with "Close" as the text accessibility services read for
 * it.
 */
package com.lanmeren.app.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ShortTvQualitySheetCloseIcon() {
    // Icon has no click action of its own, so taps must be handled by whatever wraps it.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = Color.White,
    )
}
