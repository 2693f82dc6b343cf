/*
 * Packages one episode row and the player screen's shared Compose state as a no-argument callback,
 * so tapping the episode can be passed around like any `() -> Unit`. When invoked, it forwards the
 * player, history manager, poster URL, context and every state holder to
 * `cinemaPlayerScreenPlayEpisode`, with the episode number last.
 */
package com.lanmeren.app.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
    private val selectedSeasonTab: MutableIntState,
    private val player: ExoPlayer?,
    private val historyManager: WatchHistoryManager,
    private val posterUrl: String,
    private val context: Context,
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
    private val candidates: MutableState<List<Pair<String, String>>>,
    private val qualityOptions: MutableState<List<Pair<String, Int>>>,
    private val candidateIndex: MutableIntState,
    private val isBuffering: MutableState<Boolean>,
    private val bufferingMessage: MutableState<String>,
    private val playbackError: MutableState<String?>,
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
