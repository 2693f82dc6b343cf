/*
 * Waits 600 ms, then clears the play/pause trigger to null.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun playPauseAnimReset(playPauseAnimTrigger: MutableState<Boolean?>) {
    delay(600L)
    playPauseAnimTrigger.value = null
}
