/*
 * Draws a large pink heart icon inside an animated-visibility block and schedules its own reset.
 * The effect is keyed on the trigger's current value. Each change to that value cancels any
 * pending reset and starts a new 700 ms wait, after which heartAnimReset sets the trigger to
 * false.
 */
package com.lanmeren.app.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun HeartAnimContent(
    heartAnimTrigger: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
        LaunchedEffect(heartAnimTrigger.value) {
            heartAnimReset(heartAnimTrigger)
        }
        Icon(
            imageVector = Icons.Filled.Favorite,
            contentDescription = null,
            modifier = Modifier.size(110.dp),
            tint = Color(0xFFFF2D55)
        )
}
