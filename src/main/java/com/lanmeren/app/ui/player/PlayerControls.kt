/*
 * Seeking and the auto-hide of the cinema player's controls, shared by the double-tap gestures,
 * the seek buttons and the seek bar.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hides the controls after [delayMs], replacing any hide already pending. An open settings sheet
 * keeps them up unless the screen is locked.
 */
internal fun scheduleControlsHide(
    scope: CoroutineScope,
    controlsHideJob: MutableState<Job?>,
    isSettingsSheetOpen: MutableState<Boolean>,
    isScreenLocked: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
    delayMs: Long
) {
    controlsHideJob.value?.cancel()
    controlsHideJob.value = scope.launch {
        delay(delayMs)
        if (!isSettingsSheetOpen.value || isScreenLocked.value) isControlsVisible.value = false
    }
}

/**
 * Seeks to [targetPosition], kept within 0 and the duration when it is known, ends a seek-bar
 * drag and keeps the controls up for another 3500 ms.
 */
internal fun performSeek(
    player: ExoPlayer,
    duration: MutableLongState,
    currentPosition: MutableLongState,
    isBuffering: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>,
    scope: CoroutineScope,
    controlsHideJob: MutableState<Job?>,
    isSettingsSheetOpen: MutableState<Boolean>,
    isScreenLocked: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
    targetPosition: Long
) {
    val target = if (duration.longValue > 0L) targetPosition.coerceIn(0L, duration.longValue) else targetPosition.coerceAtLeast(0L)
    player.seekTo(target)
    currentPosition.longValue = target
    isSeeking.value = false
    // A player with media buffers after a seek; the listener clears the flag again.
    if (player.playbackState != Player.STATE_IDLE) isBuffering.value = true
    scheduleControlsHide(scope, controlsHideJob, isSettingsSheetOpen, isScreenLocked, isControlsVisible, 3500L)
}
