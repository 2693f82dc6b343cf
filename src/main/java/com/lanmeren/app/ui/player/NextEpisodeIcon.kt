/*
 * Shows a 32 dp skip-next icon, white when a next episode exists and dimmed to 35% opacity
 * otherwise. It handles no clicks, so any action must come from the caller.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NextEpisodeIcon(hasNextEpisode: Boolean) {
    Icon(
        imageVector = Icons.Filled.SkipNext,
        contentDescription = "Next Episode",
        modifier = Modifier.size(32.dp),
        tint = if (hasNextEpisode) Color.White else Color.White.copy(alpha = 0.35f)
    )
}
