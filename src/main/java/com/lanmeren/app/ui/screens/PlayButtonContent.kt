/*
 * Fills the play button's row with an icon, a spacer and a one-line label. The label text comes
 * from the first true flag, in this priority: downloaded, resumable, shorts, series, then movie.
 * The icon and the label use the same colour test.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.history.WatchHistoryItem

/** Icon and label inside the play button. */
@Composable
internal fun RowScope.PlayButtonContent(
    isDownloaded:    Boolean,
    hasResume:       Boolean,
    isShortTvDetail: Boolean,
    isSeries:        Boolean,
    savedProgress:   MutableState<WatchHistoryItem?>,
    selectedSeason:  MutableIntState
) {
    // The icon is white when the item is downloaded or resumable and black otherwise. The label
    // repeats this test, so both always match.
    Icon(
        Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier           = Modifier.size(24.dp),
        tint               = if (isDownloaded || hasResume)
            Color.White
        else
            Color.Black
    )
    Spacer(Modifier.width(8.dp))
    // The label is cut to one line with an ellipsis, since a resume subtitle can be long.
    Text(
        text = when {
            // Being downloaded outranks every other flag. With both isDownloaded and hasResume
            // true, the label reads "Watch Offline".
            isDownloaded      -> if (isShortTvDetail) "Watch Offline in Shorts" else "Watch Offline"
            // This relies on savedProgress holding a value whenever hasResume is true.
            hasResume         -> "Resume • ${savedProgress.value!!.subtitle}"
            isShortTvDetail    -> "Play Shorts Feed"
            // The season number comes from the current selection. With selectedSeason at 2 the
            // label reads "Play S2 • Ep 1", and the episode shown is always 1.
            isSeries           -> "Play S${selectedSeason.intValue} • Ep 1"
            else               -> "Play Movie"
        },
        color         = if (isDownloaded || hasResume)
            Color.White
        else
            Color.Black,
        fontSize      = 15.sp,
        fontWeight    = FontWeight.Bold,
        maxLines      = 1,
        overflow      = TextOverflow.Ellipsis
    )
}
