/*
 * Draws the same 38 by 4 dp translucent white rounded bar as ShortTvQualitySheetDragHandle, using
 * identical modifiers.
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
internal fun ShortTvSheetDragHandle() {
    // Padding precedes the size modifiers, which leaves 12 dp of transparent space above and below
    // the bar for a 28 dp total height. Clip precedes background, so the fill takes the 2 dp
    // corners, which fully round the 4 dp height.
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
