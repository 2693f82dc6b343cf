/*
 * Mirrors player callbacks into three Compose states that drive the live TV screen's buffering,
 * playing and error display; it holds no other state and only writes the states it was given.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class LiveTvPlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        isBuffering.value = (state == Player.STATE_BUFFERING)
        // Reaching READY clears an earlier error, so a successful retry hides the message.
        if (state == Player.STATE_READY) playbackError.value = null
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        playbackError.value = "Live stream unavailable. Tap to retry."
        isBuffering.value = false
    }
}
