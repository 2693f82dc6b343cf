/*
 * Undoes the player setup when the surrounding effect leaves composition. It first detaches the
 * listener from the player, then releases the audio boost helper.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.util.AudioBoostHelper

private class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: ShortTvPlayerListener,
    private val audioBoostHelper: AudioBoostHelper,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        audioBoostHelper.release()
    }
}
