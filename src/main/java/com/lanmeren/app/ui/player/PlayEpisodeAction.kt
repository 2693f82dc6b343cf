/*
 * Packages one episode row and the player screen's shared Compose state as a no-argument callback,
 * so tapping the episode can be passed around like any `() -> Unit`. When invoked, it forwards the
 * player, history manager, poster URL, context and every state holder to
 * `cinemaPlayerScreenPlayEpisode`, with the episode number last.
 */
package com.lanmeren.app.ui.player

import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.data.model.EpisodeInfo

/**
 * Keeps the MutableState objects themselves rather than their values, so each invocation works
 * with the state as it is at tap time, not at construction. `player` may be null and is passed on
 * as is.
 */
internal class PlayEpisodeAction(
    private val epItem: EpisodeInfo,
    private val selectedSeasonTab: androidx.compose.runtime.MutableIntState,
    private val player: ExoPlayer?,
    private val historyManager: WatchHistoryManager,
    private val posterUrl: String,
    private val context: android.content.Context,
    private val currentSeason: androidx.compose.runtime.MutableIntState,
    private val currentEpisode: androidx.compose.runtime.MutableIntState,
    private val isEpisodesSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val showNextEpisodeOverlay: androidx.compose.runtime.MutableState<Boolean>,
    private val currentSubjectId: androidx.compose.runtime.MutableState<String>,
    private val currentDetailPath: androidx.compose.runtime.MutableState<String>,
    private val currentTitle: androidx.compose.runtime.MutableState<String>,
    private val currentPosition: androidx.compose.runtime.MutableLongState,
    private val duration: androidx.compose.runtime.MutableLongState,
    private val bufferedPosition: androidx.compose.runtime.MutableLongState,
    private val candidates: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
    private val qualityOptions: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
    private val candidateIndex: androidx.compose.runtime.MutableIntState,
    private val isBuffering: androidx.compose.runtime.MutableState<Boolean>,
    private val bufferingMessage: androidx.compose.runtime.MutableState<String>,
    private val playbackError: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    // `selectedSeasonTab` goes in twice: once directly and once read through
    // `selectedSeason`, which reads it anew on every call. Many parameters share the
    // same state types, so swapping two arguments would still compile; the order must match the
    // callee's.
    override fun invoke() = cinemaPlayerScreenPlayEpisode(
        player,
        historyManager,
        posterUrl,
        context,
        currentSeason,
        currentEpisode,
        isEpisodesSheetOpen,
        showNextEpisodeOverlay,
        currentSubjectId,
        currentDetailPath,
        currentTitle,
        selectedSeasonTab,
        currentPosition,
        duration,
        bufferedPosition,
        candidates,
        qualityOptions,
        candidateIndex,
        isBuffering,
        bufferingMessage,
        playbackError,
        selectedSeason(selectedSeasonTab),
        epItem.ep,
    )
}
