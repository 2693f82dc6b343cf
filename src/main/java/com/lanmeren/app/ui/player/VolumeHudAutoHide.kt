/*
 * Waits 1.4 seconds and then hides the volume HUD. Callers run it as a cancellable job.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideVolumeHudAfterDelay(isVolumeHudVisible: MutableState<Boolean>) {
    delay(1_400L)
    isVolumeHudVisible.value = false
}
