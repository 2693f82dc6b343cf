/*
 * Acts as the result of a Compose disposable effect and keeps the player and listener for cleanup.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Detaches the reels listener from the player when the effect leaves composition.
class ShortTvReelsDisposable(private val exoPlayer: ExoPlayer, private val listener: ShortTvPlayerListener) : DisposableEffectResult {
    override fun dispose() {
        // Passes the same listener instance stored at construction.
        exoPlayer.removeListener(listener)
    }}
