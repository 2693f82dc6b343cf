/*
 * Draws a thin progress strip that takes no input: a faint full-width track, a lighter band for
 * the buffered span and a red band for the played span. Each band's width is its position as a
 * fraction of the duration. All three states are read during composition, so any change to them
 * redraws the strip.
 */
package com.lanmeren.app.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmeren.app.ui.theme.LanmerenRedBright

/**
 * Thin progress strip showing the played and buffered parts of the media.
 */
@Composable
internal fun AnimatedVisibilityScope.ProgressBarLayer(
    currentPosition: MutableLongState,
    duration: MutableLongState,
    bufferedPosition: MutableLongState
) {
    // Each fraction is clamped to 0..1, and is 0 while the duration is not yet known. For
    // example, position 30_000 with duration 120_000 gives 0.25, so the red band spans a quarter
    // of the width.
    val progress = if (duration.longValue > 0L) (currentPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f
    val buffered = if (duration.longValue > 0L) (bufferedPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.5.dp)
            .background(Color.White.copy(alpha = 0.15f))
    ) {
        if (buffered > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(buffered)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.35f))
            )
        }
        // This band is declared after the buffered band, so Box paints it on top where the two
        // overlap.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .fillMaxHeight()
                .background(LanmerenRedBright)
        )
    }
}
