/*
 * Loads an episode URL into the player and starts playback, or sets an "unavailable" error when
 * the URL is null or blank.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

suspend fun loadEpisodeStream(
    streamUrl: String?,
    exoPlayer: ExoPlayer,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>
) {
    if (streamUrl.isNullOrBlank()) {
        playbackError.value = "Episode stream unavailable"
        isBuffering.value = false
        return
    }
    // Any URL that contains ".m3u8", ignoring case, is treated as HLS, and every other URL is
    // treated as MP4.
    val mimeType = if (streamUrl.contains(".m3u8", ignoreCase = true)) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_MP4
    exoPlayer.setMediaItem(MediaItem.Builder().setUri(streamUrl).setMimeType(mimeType).build())
    exoPlayer.prepare()
    // Playback starts on its own once preparation reaches READY.
    exoPlayer.playWhenReady = true
}
