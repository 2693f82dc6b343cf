/*
 * Clears the right seek ripple 850 ms after it starts and resets its seconds counter to 10.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetSeekRippleRight(
    doubleTapSeekRight: MutableState<Boolean>,
    seekRippleRightSeconds: MutableIntState
) {
    delay(850L)
    doubleTapSeekRight.value = false
    seekRippleRightSeconds.intValue = 10
}
