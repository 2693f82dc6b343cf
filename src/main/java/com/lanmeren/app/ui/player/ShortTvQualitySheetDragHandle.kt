/*
 * Draws a 38 by 4 dp translucent white bar with rounded ends and no content or input handling.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Drag handle bar shown at the top of a bottom sheet. */
@Composable
internal fun ShortTvQualitySheetDragHandle() {
    // Modifier order matters here. Padding comes first, so the 12 dp sits outside the bar and the
    // laid-out box is 38 by 28 dp. Clip comes before background, so the fill is rounded, and a 2
    // dp radius on a 4 dp height makes the ends fully round.
    Box(
        modifier =
            Modifier
                .padding(vertical = 12.dp)
                .width(38.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White.copy(alpha = 0.3f)),
    )
}
