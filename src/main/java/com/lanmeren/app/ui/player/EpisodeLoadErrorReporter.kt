/*
 * Shows a sanitized error message when an episode fails to load, using a network-related fallback
 * text, and clears the buffering flag.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import com.lanmeren.app.util.ErrorSanitizer

suspend fun showEpisodeLoadError(
    e: Exception,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>
) {
    playbackError.value = ErrorSanitizer.formatPlaybackError(e, "Unable to load this episode. Please check your network.")
    isBuffering.value = false
}
