/*
 * Maps vertical drags to the media volume and then to an audio boost above 100%. Dragging up
 * raises the system volume until it reaches full, and then raises the boost up to 200%. Dragging
 * down first lowers the boost back to 100% and only then lowers the system volume. The HUD stays
 * visible during a drag and hides after a delay once the drag ends.
 */
package com.lanmeren.app.ui.player

import android.media.AudioManager
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lanmeren.app.util.AudioBoostHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.volumeSwipeGesture(
    isScreenLocked: MutableState<Boolean>,
    isVolumeHudVisible: MutableState<Boolean>,
    volumeHideJob: MutableState<Job?>,
    scope: CoroutineScope,
    maxVolume: Int,
    audioManager: AudioManager,
    audioBoostHelper: AudioBoostHelper,
    volumeLevel: MutableFloatState,
    audioBoostPercent: MutableIntState,
) {
    // The lock is checked only once, when this function starts. While the screen is locked, no
    // drag detection is installed.
    if (isScreenLocked.value) return
    
    // Drag distance in pixels that spans the full volume range.
    val dragSensitivity = 450f

    // Volume Gesture Implementation
    detectVerticalDragGestures(
        onDragStart = {
            isVolumeHudVisible.value = true
            volumeHideJob.value?.cancel()
        },
        onDragEnd = {
            volumeHideJob.value = scope.launch {
                // The job is stored so that the next drag start can cancel it before it hides the
                // HUD.
                hideVolumeHudAfterDelay(isVolumeHudVisible)
            }
        },
        onDragCancel = {
            isVolumeHudVisible.value = false
        },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            val delta = -dragAmount / dragSensitivity
            if (delta > 0f) { // Swiping Up
                if (volumeLevel.floatValue < 1f) {
                    volumeLevel.floatValue = (volumeLevel.floatValue + delta).coerceIn(0f, 1f)
                    // The level is scaled to stream steps, so 0.5 with a maxVolume of 15 becomes
                    // step 7.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (volumeLevel.floatValue * maxVolume).toInt().coerceIn(0, maxVolume),
                        0,
                    )
                } else {
                    // 45 px up adds 20 points. Moves of about 2 px or less truncate to 0.
                    val boostIncrement = (-dragAmount * 0.45f).toInt() // fast linear mapping for > 100%
                    val newBoost = (audioBoostPercent.intValue + boostIncrement).coerceIn(100, 200)
                    // The helper is called only when the clamped boost actually changes.
                    if (newBoost != audioBoostPercent.intValue) {
                        audioBoostPercent.intValue = newBoost
                        audioBoostHelper.setBoostLevel(newBoost)
                    }
                }
            } else { // Swiping Down
                if (audioBoostPercent.intValue > 100) {
                    // Here dragAmount is positive, so 20 px down subtracts 9 points. The result is
                    // clamped at 100.
                    val boostDecrement = (-dragAmount * 0.45f).toInt()
                    val newBoost = (audioBoostPercent.intValue + boostDecrement).coerceIn(100, 200)
                    audioBoostPercent.intValue = newBoost
                    audioBoostHelper.setBoostLevel(newBoost)
                } else {
                    volumeLevel.floatValue = (volumeLevel.floatValue + delta).coerceIn(0f, 1f)
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (volumeLevel.floatValue * maxVolume).toInt().coerceIn(0, maxVolume),
                        0,
                    )
                }
            }
            isVolumeHudVisible.value = true 
        },
    )
}
