package com.lanmeren.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Clears the playback error and opens the settings sheet on its first tab.
internal fun resetPlaybackButton(
    playbackError: MutableState<String?>,
    settingsActiveTab: MutableIntState,
    isSettingsSheetOpen: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            playbackError.value = null
            settingsActiveTab.value = 0
            isSettingsSheetOpen.value = true
        },
        content = content
    )
}
