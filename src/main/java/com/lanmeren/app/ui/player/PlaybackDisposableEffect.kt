/*
 * Runs cleanup when the player's DisposableEffect leaves composition. It releases the audio boost
 * helper, detaches the listener, then saves watch progress. The state holders are read at disposal
 * time, so the title, season and episode saved are the latest ones rather than those present at
 * creation.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.data.history.WatchHistoryManager
import com.lanmeren.app.util.AudioBoostHelper

class PlaybackDisposableEffect(
    private val audioBoostHelper: AudioBoostHelper,
    private val player: ExoPlayer,
    private val listener: CinemaPlayerListener,
    private val historyManager: WatchHistoryManager,
    private val posterUrl: String?,
    private val currentSubjectIdState: MutableState<String>,
    private val currentDetailPathState: MutableState<String>,
    private val currentTitleState: MutableState<String>,
    private val currentSeasonState: MutableIntState,
    private val currentEpisodeState: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        audioBoostHelper.release()
        // Detaching before the progress is saved stops later callbacks from this player from
        // writing into the shared state holders.
        player.removeListener(listener)
        // Save watch progress to history
        val currentPos = player.currentPosition
        // For example, 2500 ms of playback saves nothing, while 45000 ms is saved.
        if (currentPos > 3000L) { // only save if watched more than 3 seconds
            historyManager.saveProgress(
                subjectId = currentSubjectIdState.value,
                detailPath = currentDetailPathState.value,
                title = currentTitleState.value,
                posterUrl = posterUrl.orEmpty(),
                season = currentSeasonState.intValue,
                episode = currentEpisodeState.intValue,
                positionMs = currentPos,
                durationMs = player.duration.coerceAtLeast(0L)
            )
        }
    }
}
