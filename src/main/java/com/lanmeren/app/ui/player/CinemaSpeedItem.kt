/*
 * Draws one row of a playback speed picker inside a lazy list. The row is built as an object that
 * the list calls once per index. It reads its speed from the shared item list and compares it with
 * a shared float state to decide whether to highlight the row. A tap writes the new speed to that
 * state and to the ExoPlayer, then sets the shared boolean state to false to close the settings
 * sheet.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.ui.theme.LanmerenAccentBlue
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * One instance serves every index, so `items`, the player and both states are shared by all rows
 * it renders.
 */
internal class CinemaSpeedItem(
    private val items: List<Any>,
    private val player: ExoPlayer,
    private val playbackSpeed: MutableFloatState,
    private val isSettingsSheetOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in `items` must be a `Number`, or the cast throws. Converting to Float lets
        // an Int 2 and a Double 2.0 both match a stored 2f.
        val speed = (items[index] as Number).toFloat()
        // This is exact float equality: a row shows as selected only when the stored speed is the
        // same Float as this row's converted value.
        val isSelected = playbackSpeed.floatValue == speed
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) LanmerenAccentBlue.copy(alpha = 0.18f) else LanmerenCard)
                    .border(
                        width = 0.75.dp,
                        color = if (isSelected) LanmerenAccentBlue else LanmerenBorder,
                        shape = RoundedCornerShape(12.dp),
                    ).clickable {
                        // The shared state and the player's speed are set together, so the
                        // highlight always matches what the player is actually using.
                        playbackSpeed.floatValue = speed
                        player.setPlaybackSpeed(speed)
                        // Setting this to false is what closes the sheet once a speed is picked.
                        isSettingsSheetOpen.value = false
                    }.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only 1f gets the "(Normal)" label. Other speeds use Float's own text form, so 1.25f
            // shows as "1.25×" and 2f as "2.0×".
            Text(
                text = if (speed == 1f) "1.0× (Normal)" else "${speed}×",
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        color = if (isSelected) LanmerenTextPrimary else LanmerenTextSecondary,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    ),
            )
            // The check mark appears only on the row whose speed matches the stored state.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Active",
                    modifier = Modifier.size(20.dp),
                    tint = LanmerenAccentBlue,
                )
            }
        }
    }
}
