/*
 * Waits 700 ms, then turns the heart trigger back off.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState

suspend fun heartAnimReset(heartAnimTrigger: MutableState<Boolean>) {
    kotlinx.coroutines.delay(700L)
    heartAnimTrigger.value = false
}
