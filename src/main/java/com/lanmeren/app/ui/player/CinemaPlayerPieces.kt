/*
 * The fixed pieces of the cinema player screen that ComposableSingletonsPlayerActivity holds:
 * the buffering spinner, the top bar's icons, the labels of the next-episode, error and episodes
 * buttons, the settings tabs and the speed list's header.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/** Buffering spinner. */
internal val cinemaBufferingSpinner: @Composable () -> Unit = {
    CircularProgressIndicator(color = LanmerenRedBright, strokeWidth = 3.dp, modifier = Modifier.size(48.dp))
}

/** Back arrow of the top bar. */
internal val cinemaBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}

/** Label of the next-episode overlay's play button. */
internal val cinemaPlayNowButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Play Now", fontWeight = FontWeight.Bold)
}

/** Settings icon of the top bar. */
internal val cinemaSettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Color.White)
}

/** Label of the next-episode overlay's dismiss button. */
internal val cinemaCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = LanmerenTextSecondary)
}

/** Label of the error notice's button that opens the quality list. */
internal val cinemaChangeQualityButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Change Quality", color = LanmerenTextSecondary)
}

/** Settings tab titles. */
internal val cinemaQualityTabTitle: @Composable () -> Unit = { Text("Quality") }

internal val cinemaSpeedTabTitle: @Composable () -> Unit = { Text("Speed") }

/** Label of the top bar's episodes button. */
internal val cinemaEpisodesButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.VideoLibrary, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp))
    Text("Episodes", color = Color.White)
}

internal val cinemaAudioTabTitle: @Composable () -> Unit = { Text("Audio") }

/** Header of the speed list. */
internal val cinemaSpeedListHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "PLAYBACK SPEED",
        style = MaterialTheme.typography.labelSmall.copy(
            color = LanmerenTextSecondary,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        ),
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}
