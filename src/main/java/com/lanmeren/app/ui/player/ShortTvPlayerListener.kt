/*
 * Copies ExoPlayer events into Compose state for a paged episode player: the buffering flag,
 * duration, error text, playing flag and the list of selectable video heights. When an episode
 * ends, it scrolls the pager to the next page from the given coroutine scope.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShortTvPlayerListener(
    val exoPlayer: ExoPlayer,
    val pagerState: PagerState,
    val totalEpisodes: Int,
    val scope: CoroutineScope,
    val isBuffering: MutableState<Boolean>,
    val totalDurationMs: MutableLongState,
    val playbackError: MutableState<String?>,
    val adaptiveVideoQualities: MutableState<List<Pair<String, Int>>>,
    val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // Duration is negative (C.TIME_UNSET) when it is unknown, so the clamp stores 0 in
            // that case.
            totalDurationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
            // Reaching READY clears any earlier error message.
            playbackError.value = null
        }
        if (playbackState != Player.STATE_ENDED) return
        // Advance to the next episode when the current one finishes
        if (pagerState.currentPage < totalEpisodes - 1) {
            // animateScrollToPage suspends, so it runs in a launched coroutine and not directly in
            // the callback.
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val videoQualities = mutableListOf<Pair<String, Int>>()
        for (trackGroup in tracks.groups) {
            if (trackGroup.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until trackGroup.length) {
                val format = trackGroup.getTrackFormat(i)
                if (format.height > 0) videoQualities.add("${format.height}p" to format.height)
            }
        }
        // If no video track has a known height, the previous list stays. Heights 720, 1080 and 720
        // give Auto, 1080p and 720p.
        if (videoQualities.isNotEmpty()) {
            // "Auto" first, then each distinct height from highest to lowest
            adaptiveVideoQualities.value = listOf("Auto" to 0) + videoQualities.distinctBy { it.second }.sortedByDescending { it.second }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }

    override fun onPlayerError(error: PlaybackException) {
        playbackError.value = ErrorSanitizer.formatPlaybackError(error, "Unable to play this episode right now.")
        // The buffering flag is cleared so that buffering is not shown at the same time as the
        // error.
        isBuffering.value = false
    }
}
