/*
 * Holds composable content for the player screen as fields of a single object, so each lambda is
 * built once when the object initializes and every read returns that same instance. Some fields
 * only alias top-level cinema piece values. The rest build the seek icons and the section
 * headers of the audio list inline.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPlayerActivity {

    /**
     * This aliases cinemaBufferingSpinner rather than wrapping it, so both names refer to the
     * identical lambda object.
     */
    internal val bufferingSpinner: @Composable (() -> Unit) = cinemaBufferingSpinner

    /**
     * The forward-seek icon is drawn white at 32dp. Screen readers announce its
     * contentDescription, so keep that text matching the icon's 10-second label.
     */
    internal val forwardIcon: @Composable (() -> Unit) =  {
        Icon(
            imageVector = Icons.Default.Forward10,
            contentDescription = "Forward 10s",
            modifier = Modifier.size(32.dp),
            tint = Color.White,
        )
    }

    /**
     * This is the rewind counterpart, drawn 2dp smaller at 30dp.
     */
    internal val rewindIcon: @Composable (() -> Unit) =  {
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = "Rewind 10s",
            modifier = Modifier.size(30.dp),
            tint = Color.White,
        )
    }

    /**
     * Each alias's receiver, plain or RowScope, must match the declared field type, or the
     * assignment will not compile.
     */
    internal val backIcon: @Composable (() -> Unit) = cinemaBackIcon

    internal val playNowButtonLabel: @Composable (RowScope.() -> Unit) = cinemaPlayNowButtonLabel

    internal val settingsIcon: @Composable (() -> Unit) = cinemaSettingsIcon

    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = cinemaCancelButtonLabel

    internal val changeQualityButtonLabel: @Composable (RowScope.() -> Unit) = cinemaChangeQualityButtonLabel

    internal val qualityTabTitle: @Composable (() -> Unit) = cinemaQualityTabTitle

    internal val speedTabTitle: @Composable (() -> Unit) = cinemaSpeedTabTitle

    internal val episodesButtonLabel: @Composable (RowScope.() -> Unit) = cinemaEpisodesButtonLabel

    internal val audioTabTitle: @Composable (() -> Unit) = cinemaAudioTabTitle

    internal val speedListHeader: @Composable (LazyItemScope.() -> Unit) = cinemaSpeedListHeader

    /**
     * This section header is a lazy-list item in small, bold, secondary-colored text with 1sp
     * letter spacing. Only its 4dp top padding sits above the text.
     */
    internal val streamAudioTracksHeader: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "STREAM AUDIO TRACKS",
            style = MaterialTheme.typography.labelSmall.copy(
                color = LanmerenTextSecondary,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            ),
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        )
    }

    /**
     * It uses the same style as streamAudioTracksHeader, but the 4dp Spacer adds to the 4dp top
     * padding for 8dp above the text, which sets this section apart from the items before it.
     */
    internal val dubbedEditionsHeader: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "LANMEREN DUBBED EDITIONS",
            style = MaterialTheme.typography.labelSmall.copy(
                color = LanmerenTextSecondary,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            ),
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        )
    }
}
