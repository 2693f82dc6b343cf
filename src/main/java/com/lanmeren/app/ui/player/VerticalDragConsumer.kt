/*
 * Consumes every vertical drag without acting on it, so handlers that check consumption ignore
 * those changes.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.consumeVerticalDrag() {
    detectVerticalDragGestures(
        onVerticalDrag = { change, _ ->
            change.consume()
        },
    )
}
