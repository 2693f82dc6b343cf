/*
 * Draws one row of the quality picker from a shared list of label and candidate-index pairs held
 * in qualityOptionsState. The row counts as selected when its pair's candidate index equals
 * candidateIndexState. That one flag sets the background, border, badge colour, text weight and
 * check mark together. All playback state lives in MutableState holders passed to the constructor,
 * so the row reads them during composition and recomposes when they change. A tap hands the chosen
 * index and label, plus the player, the data source factory and every playback state holder, to
 * switchQuality, then closes the settings sheet.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * One entry of the quality picker list; tapping it switches the stream and closes the settings sheet.
 */
internal class CinemaQualityItem(
    private val player: ExoPlayer,
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val qualityOptionsState: MutableState<List<Pair<String, Int>>>,
    private val candidateIndexState: MutableIntState,
    private val candidatesState: MutableState<List<Pair<String, String>>>,
    private val currentPositionState: MutableLongState,
    private val bufferingMessageState: MutableState<String>,
    private val isBufferingState: MutableState<Boolean>,
    private val playbackErrorState: MutableState<String?>,
    private val streamUrlState: MutableState<String>,
    private val isSettingsSheetOpenState: MutableState<Boolean>,
) {
    /**
     * Called once per lazy list entry; index is a position in qualityOptionsState, so it must be
     * below that list's size or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Reading the list here during composition ties the row to it, so replacing the option
        // list redraws the row.
        val item = qualityOptionsState.value[index]
        val label = item.first
        // The second value is a candidate index, not the row position: an option ("720p", 3) shown
        // in row 0 is selected only when candidateIndexState holds 3.
        val idx = item.second
        val isSelected = idx == candidateIndexState.intValue

        // Clip comes before background and clickable, so both the fill and the touch ripple keep
        // the 12 dp rounded corners. Padding comes last, so the tappable area includes it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (isSelected) LanmerenRed.copy(alpha = 0.18f) else LanmerenCard)
                .border(
                    width = 0.75.dp,
                    color = if (isSelected) LanmerenRedBright else LanmerenBorder,
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable {
                    // Gets idx, the candidate index taken from the option pair, rather than the
                    // row position, together with the option's label.
                    switchQuality(
                        player = player,
                        httpDataSourceFactory = httpDataSourceFactory,
                        streamCandidatesState = candidatesState,
                        currentPositionState = currentPositionState,
                        bufferingMessageState = bufferingMessageState,
                        isBufferingState = isBufferingState,
                        playbackErrorState = playbackErrorState,
                        candidateIndexState = candidateIndexState,
                        streamUrlState = streamUrlState,
                        targetIndex = idx,
                        targetLabel = label
                    )
                    // The sheet is closed only after switchQuality has returned, within the same
                    // click.
                    isSettingsSheetOpenState.value = false
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The inner row groups the badge and description on the left, while the outer
            // SpaceBetween pushes the check mark to the right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The badge is bright red when selected and uses the surface colour otherwise,
                // with white bold text in both cases.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (isSelected) LanmerenRedBright else LanmerenSurface)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                // Keeps a fixed 12 dp gap between the badge and the description.
                Spacer(modifier = Modifier.width(12.dp))
                // Human-readable description derived from the quality label
                val description = when {
                    // Branches are tried top to bottom and the first match wins: "2160p" or "4K"
                    // gives Ultra HD 4K, and "Auto 1080" gives Full High Definition because the
                    // 1080 check comes before Auto. Only the 4k and Auto checks ignore case. A
                    // label matching nothing, such as "Source", falls through to Optimized Stream.
                    label.contains("4k", true) || label.contains("2160") -> "Ultra HD 4K"
                    label.contains("1080") -> "Full High Definition"
                    label.contains("720") -> "High Definition"
                    label.contains("480") -> "Standard Quality"
                    label.contains("360") -> "Data Saver"
                    label.contains("Auto", true) -> "Automatic / Optimal"
                    else -> "Optimized Stream"
                }
                // The selected row shows its description in primary text colour and bold; the
                // others use the secondary colour and normal weight.
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (isSelected) LanmerenTextPrimary else LanmerenTextSecondary,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                )
            }

            // Only the selected row gets a right-hand element, so in the other rows the
            // description stays on the left with nothing opposite it.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Active",
                    modifier = Modifier.size(20.dp),
                    tint = LanmerenRedBright
                )
            }
        }
    }
}
