/*
 * Wraps the player, the pager, the coroutine scope and several Compose state holders as a function
 * value that a DisposableEffect can run. When run, it forwards all of them to
 * shortTvReelsDisposableEffect.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

class ShortTvListenerEffect(
    val player: ExoPlayer,
    val pagerState: PagerState,
    val totalEpisodes: Int,
    val scope: CoroutineScope,
    val isBuffering: MutableState<Boolean>,
    val totalDurationMs: MutableLongState,
    val playbackError: MutableState<String?>,
    val adaptiveVideoQualities: MutableState<List<Pair<String, Int>>>,
    val isPlaying: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The effect scope is passed as the last argument, and the result is whatever
     * shortTvReelsDisposableEffect returns.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult = shortTvReelsDisposableEffect(player, pagerState, totalEpisodes, scope, isBuffering, totalDurationMs, playbackError, adaptiveVideoQualities, isPlaying, effectScope)
}
