/*
 * Handles taps on the player surface. A double tap seeks 10 seconds forward from the player's live
 * position and shows the right-side ripple, and a single tap toggles the controls. The
 * caller-owned state objects are shared with the player UI, and the stored jobs let each later tap
 * cancel work that an earlier tap started.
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

internal suspend fun PointerInputScope.detectDoubleTapSeekForward(
    player: ExoPlayer,
    scope: CoroutineScope,
    seekRippleRightJob: MutableState<Job?>,
    seekRippleLeftJob: MutableState<Job?>,
    doubleTapSeekLeft: MutableState<Boolean>,
    doubleTapSeekRight: MutableState<Boolean>,
    seekRippleRightSeconds: MutableIntState,
    duration: MutableLongState,
    currentPosition: MutableLongState,
    isBuffering: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>,
    controlsHideJob: MutableState<Job?>,
    isSettingsSheetOpen: MutableState<Boolean>,
    isScreenLocked: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
) {
    detectTapGestures(
        onDoubleTap = {
            seekRippleRightJob.value?.cancel()
            seekRippleLeftJob.value?.cancel()
            doubleTapSeekLeft.value = false
            seekRippleRightSeconds.intValue =
                if (doubleTapSeekRight.value && seekRippleRightSeconds.intValue < 60) seekRippleRightSeconds.intValue + 10 else 10
            doubleTapSeekRight.value = true
            performSeek(
                player = player,
                duration = duration,
                currentPosition = currentPosition,
                isBuffering = isBuffering,
                isSeeking = isSeeking,
                scope = scope,
                controlsHideJob = controlsHideJob,
                isSettingsSheetOpen = isSettingsSheetOpen,
                isScreenLocked = isScreenLocked,
                isControlsVisible = isControlsVisible,
                targetPosition = player.currentPosition + 10_000L,
            )
            seekRippleRightJob.value = scope.launch {
                // A new double tap cancels this job first, so quick repeats keep the ripple
                // visible. The flag clears only 650 ms after the last double tap.
                delay(650)
                doubleTapSeekRight.value = false
            }
        },
        onTap = {
            isControlsVisible.value = !isControlsVisible.value
            if (isControlsVisible.value) {
                // Only showing the controls starts a 3500 ms auto-hide.
                scheduleControlsHide(
                    scope = scope,
                    controlsHideJob = controlsHideJob,
                    isSettingsSheetOpen = isSettingsSheetOpen,
                    isScreenLocked = isScreenLocked,
                    isControlsVisible = isControlsVisible,
                    3500L,
                )
            } else {
                // Hiding the controls manually cancels any pending auto-hide job, so that job
                // cannot act on the controls later.
                controlsHideJob.value?.cancel()
            }
        },
    )
}
