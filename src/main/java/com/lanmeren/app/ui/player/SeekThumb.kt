/*
 * Draws the round red handle of the seek bar, which swells while the user is seeking.
 */
package com.lanmeren.app.ui.player

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmeren.app.ui.theme.LanmerenRedBright

// ─── Thumb ───────────────────────────────────────────────────────────────────
@Composable
internal fun SeekThumb(isSeeking: MutableState<Boolean>) {
    // Reading isSeeking.value here recomposes the thumb on every change. The spring's damping of
    // 0.6 is below 1, so the size overshoots a little before settling at 15 or 20 dp.
    val thumbSize by animateDpAsState(
        targetValue = if (isSeeking.value) 20.dp else 15.dp,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "thumb_size"
    )
    // Modifier order matters here. Size fixes the bounds first, then the red-tinted shadow sits
    // behind, the red fill is painted, and the white border is drawn over the fill's edge.
    Box(
        modifier = Modifier
            .size(thumbSize)
            .shadow(elevation = 8.dp, shape = CircleShape, spotColor = LanmerenRedBright)
            .background(
                color = LanmerenRedBright,
                shape = CircleShape
            )
            .border(
                width = 2.5.dp,
                color = Color.White,
                shape = CircleShape
            )
    )
}
