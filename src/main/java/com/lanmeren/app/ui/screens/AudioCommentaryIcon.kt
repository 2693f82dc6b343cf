/*
 * Draws a fixed-size audio track icon whose tint follows the chosen commentary language,
 * recomposing when that state changes.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class AudioCommentaryIcon(
    private val selectedAudioLanguage: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Only the exact string "Hindi" picks the first color; any other value, including
        // different casing, gets the second.
        Icon(Icons.Filled.Audiotrack, "Audio Commentary", modifier = Modifier.size(20.dp), tint = Color(if (selectedAudioLanguage.value == "Hindi") 0xFFFF9933 else 0xFF64B5F6))
    }
}
