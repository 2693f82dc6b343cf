/*
 * Draws the rounded seek-bar track: a faint base, a lighter buffered band and a red played band,
 * each sized as a fraction of the track width.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmeren.app.ui.theme.LanmerenRedBright

// ─── Track Fill ──────────────────────────────────────────────────────────────
@Composable
internal fun SeekTrackFill(
    currentPosition: MutableLongState,
    duration: MutableLongState,
    bufferedPosition: MutableLongState
) {
    // A duration of zero or less gives 0 instead of dividing by it. Otherwise the ratio is
    // clamped, so position 90_000 against duration 60_000 gives 1.5, which is cut to 1, a full
    // bar.
    val progress = if (duration.longValue > 0L) (currentPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f
    val buffered = if (duration.longValue > 0L) (bufferedPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f

    // The clip rounds the whole track, so the inner bands get rounded ends too.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Color.White.copy(alpha = 0.22f))
    ) {
        // Buffer track
        if (buffered > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(buffered)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.45f))
            )
        }
        // Declared last, so this band paints over the buffered band wherever the two overlap.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .fillMaxHeight()
                .background(LanmerenRedBright)
        )
    }
}
