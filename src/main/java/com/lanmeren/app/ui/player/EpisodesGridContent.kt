/*
 * Shows the episodes of the selected season as a scrollable grid of square tiles, and switches
 * playback when a tile for another episode is tapped. EpisodesGridContent works out the episode
 * list, falling back to numbered placeholders, and hands each tile, an EpisodeGridItem, the shared
 * player state. EpisodeGridItemContent draws one tile of an earlier layout. On a tap it updates the
 * current season and episode, closes the sheet and asks SwapPlay to load the new episode on the
 * given player. All state is passed in as mutable holders owned by the caller, so every write here
 * is seen by the rest of the player screen.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.data.model.SeasonInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds the visible episode list and lays it out; it makes no playback decisions and only
 * forwards every state holder to each tile.
 */
@Composable
internal fun EpisodesGridContent(
    selectedSeasonTab: MutableIntState,
    seriesDetail: MutableState<DetailResponse?>,
    currentEpisode: MutableIntState,
    allSeasons: List<SeasonInfo>,
    player: ExoPlayer,
    historyManager: WatchHistoryManager,
    posterUrl: String,
    context: Context,
    currentSeason: MutableIntState,
    isEpisodesSheetOpen: MutableState<Boolean>,
    showNextEpisodeOverlay: MutableState<Boolean>,
    currentSubjectId: MutableState<String>,
    currentDetailPath: MutableState<String>,
    currentTitle: MutableState<String>,
    currentPosition: MutableLongState,
    duration: MutableLongState,
    bufferedPosition: MutableLongState,
    candidates: MutableState<List<Pair<String, String>>>,
    qualityOptions: MutableState<List<Pair<String, Int>>>,
    candidateIndex: MutableIntState,
    isBuffering: MutableState<Boolean>,
    bufferingMessage: MutableState<String>,
    playbackError: MutableState<String?>
) {
    // The list is recomputed when the selected tab, the series detail or the current episode
    // changes; the current episode is a key because the placeholder count below depends on it.
    val visibleEpisodes = remember(selectedSeasonTab.intValue, seriesDetail.value, currentEpisode.intValue) {
        // Seasons are matched by their se number, so a tab with no matching season yields null
        // here and falls through to the fallbacks below.
        val season = allSeasons.firstOrNull { it.se == selectedSeasonTab.intValue }
        val seasonEpisodes = season?.episodes ?: emptyList()
        // Only season 1 may borrow the top-level episodes from the series detail; for example, tab
        // 2 with an empty season list goes straight to placeholders.
        val episodes = if (seasonEpisodes.isEmpty()) {
            if (selectedSeasonTab.intValue == 1) seriesDetail.value?.episodes ?: emptyList() else emptyList()
        } else {
            seasonEpisodes
        }
        // The placeholder count takes the season's maxEp when it is positive. Otherwise it is at
        // least 12 and at least the current episode: current episode 15 gives 15 tiles, and
        // current episode 5 or 0 gives 12.
        if (episodes.isEmpty()) {
            // No episode list known: show numbered placeholders
            val count = season?.maxEp?.takeIf { it > 0 }
                ?: if (currentEpisode.intValue > 0) maxOf(currentEpisode.intValue, 12) else 12
            (1..count).map { EpisodeInfo(ep = it, title = "Episode $it") }
        } else {
            episodes
        }
    }
    // Height is capped so the grid scrolls inside at most 280dp instead of growing with the number
    // of episodes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
    ) {
        // Adaptive columns of at least 68dp match the tile size; on a 300dp-wide sheet four
        // columns fit, since 4 × 68 plus three 8dp gaps is 296dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(68.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tiles are keyed by episode number, so numbers must be unique within the list, as the
            // lazy grid rejects duplicate keys.
            items(visibleEpisodes.size, key = { visibleEpisodes[it].ep }) { index ->
                EpisodeGridItem(
                    visibleEpisodes,
                    player,
                    historyManager,
                    posterUrl,
                    context,
                    selectedSeasonTab,
                    currentSeason,
                    currentEpisode,
                    isEpisodesSheetOpen,
                    showNextEpisodeOverlay,
                    currentSubjectId,
                    currentDetailPath,
                    currentTitle,
                    currentPosition,
                    duration,
                    bufferedPosition,
                    candidates,
                    qualityOptions,
                    candidateIndex,
                    isBuffering,
                    bufferingMessage,
                    playbackError
                )(this, index)
            }
        }
    }
}

/**
 * Draws one tile and owns the tap that switches episodes; index must lie within visibleEpisodes.
 */
@Composable
private fun EpisodeGridItemContent(
    index: Int,
    visibleEpisodes: List<EpisodeInfo>,
    player: ExoPlayer,
    historyManager: WatchHistoryManager,
    posterUrl: String,
    context: Context,
    selectedSeasonTab: MutableIntState,
    currentSeason: MutableIntState,
    currentEpisode: MutableIntState,
    isEpisodesSheetOpen: MutableState<Boolean>,
    showNextEpisodeOverlay: MutableState<Boolean>,
    currentSubjectId: MutableState<String>,
    currentDetailPath: MutableState<String>,
    currentTitle: MutableState<String>,
    currentPosition: MutableLongState,
    duration: MutableLongState,
    bufferedPosition: MutableLongState,
    candidates: MutableState<List<Pair<String, String>>>,
    qualityOptions: MutableState<List<Pair<String, Int>>>,
    candidateIndex: MutableIntState,
    isBuffering: MutableState<Boolean>,
    bufferingMessage: MutableState<String>,
    playbackError: MutableState<String?>
) {
    val ep = visibleEpisodes[index]
    // A tile is current only if both the episode and the season match, so the same episode number
    // under another season tab is not highlighted, and tapping the current tile does nothing.
    val isCurrent = ep.ep == currentEpisode.intValue && currentSeason.intValue == selectedSeasonTab.intValue
    Box(
        modifier = Modifier
            .size(68.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isCurrent) Color(0xFF7C4DFF) else Color(0xFF2E2E2E))
            .border(1.dp, if (isCurrent) Color(0xFF7C4DFF) else Color(0xFF424242), RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = {
                    if (!isCurrent) {
                        // Work runs on the main dispatcher, so the state writes below happen on
                        // the main thread. It replaces the episode load in flight, if any.
                        episodeSwapJob?.cancel()
                        episodeSwapJob = CoroutineScope(Dispatchers.Main).launch {
                            // The current episode and season are set before the swap, so the
                            // tapped tile is highlighted and the sheet closes at once, even if
                            // loading later fails.
                            showNextEpisodeOverlay.value = false
                            currentEpisode.intValue = ep.ep
                            currentSeason.intValue = selectedSeasonTab.intValue
                            isEpisodesSheetOpen.value = false
                            // The old error is cleared first so that only a failure of this swap
                            // shows afterwards.
                            playbackError.value = null
                            // The builder receives the context, the buffering and message
                            // callbacks that feed the shared state, and the target player. Then
                            // swap is given the current subject, detail path, tapped episode,
                            // title and poster.
                            val swapped = SwapPlay
                                .setContext(context)
                                .onStatusChange { isBuffering.value = it }
                                .onMessage { bufferingMessage.value = it }
                                .placeOn(player)
                                .swap(currentSubjectId.value, currentDetailPath.value, ep.ep, currentTitle.value, posterUrl)
                            // On success the source candidates, the quality list and the chosen
                            // candidate index replace the previous episode's values. On null they
                            // are left as they were and only the error message is set.
                            if (swapped != null) {
                                candidates.value = swapped.candidates
                                qualityOptions.value = swapped.availableQualities
                                candidateIndex.intValue = swapped.candidateIndex
                            } else {
                                playbackError.value = "Failed to load episode ${ep.ep}"
                            }
                        }
                    }
                }
            )
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The number is always shown; placeholders built above also carry an "Episode N"
            // title, so they get the second line too.
            Text(
                text = "${ep.ep}",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            // Titles are drawn on one line at a small size to fit inside the 68dp tile.
            if (ep.displayTitle.isNotEmpty()) {
                Text(
                    text = ep.displayTitle,
                    fontSize = 7.sp,
                    color = Color(0xFFE0E0E0),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 2.dp, start = 1.dp, end = 1.dp)
                )
            }
        }
    }
}
