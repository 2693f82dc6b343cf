/*
 * Waits 700 ms, then turns the heart trigger back off.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun heartAnimReset(heartAnimTrigger: MutableState<Boolean>) {
    delay(700L)
    heartAnimTrigger.value = false
}
