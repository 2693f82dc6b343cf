/*
 * Wraps startPlayback and its arguments as a no-argument function, so a click handler can start or
 * retry the stream with the URL, player and states captured at construction.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class StartPlaybackAction(
    private val url: String,
    private val player: ExoPlayer,
    private val context: Context,
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() = startPlayback(url, player, context, isBuffering, playbackError)
}
