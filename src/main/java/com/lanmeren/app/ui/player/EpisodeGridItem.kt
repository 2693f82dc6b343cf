/*
 * Draws one episode chip for a lazy episodes grid and wires its tap to an episode-selection
 * action. The class holds the player, the history manager and every shared piece of player screen
 * state, and passes them all to PlayEpisodeAction. invoke is called once per grid cell with the
 * cell index. It reads the season and episode states to decide whether the chip is highlighted, so
 * changes to those states recompose the chip.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.EpisodeInfo

// Episode chip in the episodes grid; highlighted when it is the episode currently playing.
class EpisodeGridItem(
    private val items: List<EpisodeInfo>,
    private val player: ExoPlayer,
    private val historyManager: WatchHistoryManager,
    private val posterUrl: String,
    private val context: Context,
    private val selectedSeasonTab: MutableIntState,
    private val currentSeason: MutableIntState,
    private val currentEpisode: MutableIntState,
    private val isEpisodesSheetOpen: MutableState<Boolean>,
    private val showNextEpisodeOverlay: MutableState<Boolean>,
    private val currentSubjectId: MutableState<String>,
    private val currentDetailPath: MutableState<String>,
    private val currentTitle: MutableState<String>,
    private val currentPosition: MutableLongState,
    private val duration: MutableLongState,
    private val bufferedPosition: MutableLongState,
    private val candidates: MutableState<List<StreamCandidate>>,
    private val qualityOptions: MutableState<List<QualityOption>>,
    private val candidateIndex: MutableIntState,
    private val isBuffering: MutableState<Boolean>,
    private val bufferingMessage: MutableState<String>,
    private val playbackError: MutableState<String?>
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // index must lie within items, or the list lookup throws; the grid is expected to size
        // itself from the same list.
        val ep = items[index]
        
        // Highlighting needs both a season and an episode match. For example, with season tab 2
        // shown, current season 2 and current episode 5, the chip whose ep is 5 is highlighted;
        // switch the tab to 1 and no chip on that page matches.
        val isPlaying = selectedSeasonTab.intValue == currentSeason.intValue && 
                        ep.ep == currentEpisode.intValue
        
        // The same boolean drives the fill, the border, the label weight and the extra caption, so
        // every playing cue stays in step.
        val chipContainerColor = if (isPlaying) {
            Brush.verticalGradient(listOf(Color(0xFFE50914), Color(0xFFB00610)))
        } else {
            // The idle chip gets a dark vertical gradient, so only the playing chip stands out in
            // red.
            Brush.verticalGradient(listOf(Color(0xFF1B202E), Color(0xFF141722)))
        }

        // Idle chips keep a faint white border at low alpha so their edges stay visible on the
        // dark fill.
        val chipBorderColor = if (isPlaying) Color.White else Color(0x22FFFFFF)
        val chipBorderWidth = if (isPlaying) 1.5.dp else 0.75.dp

        // The clip comes before the background so the gradient follows the 12 dp rounded corners.
        // The border reuses the same shape so its outline matches the clipped edge.
        Box(
            modifier = Modifier
                .height(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brush = chipContainerColor)
                .border(
                    width = chipBorderWidth,
                    color = chipBorderColor,
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable(onClick = remember(ep, player, historyManager, posterUrl, context) {
                    // The action is remembered and keyed on the episode and the fixed
                    // collaborators, so a recomposition reuses the same click handler. A different
                    // ep builds a new one. The state holders are not keys; they are fixed
                    // constructor values of this object, and the action gets the holders
                    // themselves rather than their current values.
                    PlayEpisodeAction(
                        epItem = ep,
                        player = player,
                        historyManager = historyManager,
                        posterUrl = posterUrl,
                        context = context,
                        selectedSeasonTab = selectedSeasonTab,
                        currentSeason = currentSeason,
                        currentEpisode = currentEpisode,
                        isEpisodesSheetOpen = isEpisodesSheetOpen,
                        showNextEpisodeOverlay = showNextEpisodeOverlay,
                        currentSubjectId = currentSubjectId,
                        currentDetailPath = currentDetailPath,
                        currentTitle = currentTitle,
                        currentPosition = currentPosition,
                        duration = duration,
                        bufferedPosition = bufferedPosition,
                        candidates = candidates,
                        qualityOptions = qualityOptions,
                        candidateIndex = candidateIndex,
                        isBuffering = isBuffering,
                        bufferingMessage = bufferingMessage,
                        playbackError = playbackError
                    )
                }),
            contentAlignment = Alignment.Center
        ) {
            // The label and caption are stacked and centered inside the fixed 52 dp height.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "EP ${ep.ep}",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = if (isPlaying) FontWeight.Black else FontWeight.Bold
                    )
                )
                // The caption appears only on the playing chip. Other chips show just the label,
                // which the Column keeps vertically centered.
                if (isPlaying) {
                    Text(
                        text = "PLAYING",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 7.5.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.5.sp
                        )
                    )
                }
            }
        }
    }
}
