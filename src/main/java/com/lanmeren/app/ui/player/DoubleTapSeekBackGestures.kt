/*
 * Handles taps on the player surface: a double tap cancels both ripple reset jobs, raises the
 * left-ripple seconds counter, marks the left ripple active and calls performSeek with a target 10 s
 * before the player's current position, then launches a job that clears the ripple after 850 ms. A
 * single tap toggles control visibility, calling scheduleControlsHide with 3500 ms when the
 * controls appear and cancelling the held hide job when they disappear. All state sits in holders
 * owned by the caller, and every job is launched in the caller's coroutineScope.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectDoubleTapSeekBack(
    player: ExoPlayer,
    coroutineScope: CoroutineScope,
    seekRippleLeftJob: MutableState<Job?>,
    seekRippleRightJob: MutableState<Job?>,
    doubleTapSeekRight: MutableState<Boolean>,
    doubleTapSeekLeft: MutableState<Boolean>,
    seekRippleLeftSeconds: MutableIntState,
    duration: MutableLongState,
    currentPosition: MutableLongState,
    isBuffering: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>,
    controlsHideJob: MutableState<Job?>,
    isSettingsSheetOpen: MutableState<Boolean>,
    isScreenLocked: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>
) {
    detectTapGestures(
        onDoubleTap = {
            seekRippleLeftJob.value?.cancel()
            seekRippleRightJob.value?.cancel()
            doubleTapSeekRight.value = false
            seekRippleLeftSeconds.intValue = if (doubleTapSeekLeft.value && seekRippleLeftSeconds.intValue < 60) {
                seekRippleLeftSeconds.intValue + 10
            } else {
                10
            }
            doubleTapSeekLeft.value = true
            performSeek(
                player = player,
                duration = duration,
                currentPosition = currentPosition,
                isBuffering = isBuffering,
                isSeeking = isSeeking,
                scope = coroutineScope,
                controlsHideJob = controlsHideJob,
                isSettingsSheetOpen = isSettingsSheetOpen,
                isScreenLocked = isScreenLocked,
                isControlsVisible = isControlsVisible,
                targetPosition = player.currentPosition - 10000L
            )
            seekRippleLeftJob.value = coroutineScope.launch {
                // A further double tap within these 850 ms cancels this job, which is why the
                // counter keeps growing across quick taps instead of being reset.
                delay(850L)
                doubleTapSeekLeft.value = false
                seekRippleLeftSeconds.intValue = 10
            }
        },
        onTap = {
            isControlsVisible.value = !isControlsVisible.value
            if (isControlsVisible.value) {
                scheduleControlsHide(
                    scope = coroutineScope,
                    controlsHideJob = controlsHideJob,
                    isSettingsSheetOpen = isSettingsSheetOpen,
                    isScreenLocked = isScreenLocked,
                    isControlsVisible = isControlsVisible,
                    3500L
                )
            } else {
                // Cancels whatever job controlsHideJob holds, so it cannot act after the controls
                // were hidden by this tap.
                controlsHideJob.value?.cancel()
            }
        }
    )
}
