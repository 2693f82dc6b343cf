/*
 * Turns vertical drags into window brightness changes, with a heads-up display shown while
 * dragging. Nothing is detected if the screen is locked when detection starts. Drag start shows
 * the display and cancels any pending hide job. Each drag step updates brightnessLevel and the
 * activity window. Drag end hides the display after 1400 ms, while a cancelled drag hides it at
 * once.
 */
package com.lanmeren.app.ui.player

import android.app.Activity
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectBrightnessDragGestures(
    isScreenLocked: MutableState<Boolean>,
    isBrightnessHudVisible: MutableState<Boolean>,
    brightnessHideJob: MutableState<Job?>,
    coroutineScope: CoroutineScope,
    activity: Activity?,
    brightnessLevel: MutableFloatState
) {
    if (isScreenLocked.value) {
        return
    }

    detectVerticalDragGestures(
        onDragStart = {
            isBrightnessHudVisible.value = true
            brightnessHideJob.value?.cancel()
        },
        onDragEnd = {
            brightnessHideJob.value = coroutineScope.launch {
                delay(1400)
                isBrightnessHudVisible.value = false
            }
        },
        onDragCancel = {
            isBrightnessHudVisible.value = false
        },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            // Dragging up brightens; 450 px of travel spans the full range
            val nextLevel = (brightnessLevel.floatValue - dragAmount / 450f)
                .coerceIn(0.01f, 1f)
            brightnessLevel.floatValue = nextLevel
            activity?.let {
                // Example: a 45 px upward drag gives a dragAmount of -45, which takes a level of
                // 0.5 to 0.6. The attributes object is assigned back to the window because that
                // assignment is what makes the window apply the new brightness.
                val layoutParams = it.window.attributes
                layoutParams.screenBrightness = nextLevel
                it.window.attributes = layoutParams
            }
            isBrightnessHudVisible.value = true
        }
    )
}
