/*
 * Handles taps on the player surface. A double tap marks the current episode as liked and starts
 * the heart animation. A single tap toggles playback and always shows the controls.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun PointerInputScope.detectPlayerTaps(
    likedEpisodes: SnapshotStateMap<Int, Boolean>,
    currentEpisodeNumber: Int,
    heartAnimTrigger: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    playPauseAnimTrigger: MutableState<Boolean?>,
    showControls: MutableState<Boolean>
) {
    // Because onDoubleTap is set, onTap fires only after the double-tap window has passed.
    detectTapGestures(
        onDoubleTap = { _: Offset ->
            likedEpisodes[currentEpisodeNumber] = true
            heartAnimTrigger.value = true
        },
        onTap = { _: Offset ->
            if (exoPlayer.isPlaying) {
                exoPlayer.pause()
                // playPauseAnimTrigger holds the new state: false after pausing, true after
                // resuming.
                playPauseAnimTrigger.value = false
            } else {
                exoPlayer.play()
                playPauseAnimTrigger.value = true
            }
            showControls.value = true
        }
    )
}
