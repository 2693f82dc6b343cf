/*
 * Wraps an episode tap as a plain no-argument function object that captures the episode index,
 * title, player and the shared page, sheet and animation states, then passes them unchanged to
 * episodeTapAction when it is called.
 */
package com.lanmeren.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class EpisodeTapAction(
    private val index: Int,
    private val title: String,
    private val player: ExoPlayer,
    private val currentPage: MutableIntState,
    private val showSheet: MutableState<Boolean>,
    private val playPauseAnimTrigger: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        episodeTapAction(
            index,
            title,
            player,
            currentPage,
            showSheet,
            playPauseAnimTrigger
        )
    }
}

/**
 * Jumps the reels to the tapped episode: the page moves to its index, the episodes sheet closes, the
 * episode playing now stops until the new page loads its own stream, and the play flash shows.
 */
internal fun episodeTapAction(
    index: Int,
    title: String,
    player: ExoPlayer,
    currentPage: MutableIntState,
    showSheet: MutableState<Boolean>,
    playPauseAnimTrigger: MutableState<Boolean>,
) {
    currentPage.intValue = index
    showSheet.value = false
    player.stop()
    playPauseAnimTrigger.value = true
}
