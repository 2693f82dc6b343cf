/*
 * Wraps a jump to an episode page as a no-argument callback. Calling it launches a coroutine in
 * the given scope that scrolls the pager to index and closes the episodes sheet only after that
 * scroll finishes.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShortTvEpisodeScrollAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int,
    private val showEpisodesSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = scrollToEpisode()
    private fun scrollToEpisode() {
        scope.launch {
            pagerState.scrollToPage(index)
            showEpisodesSheet.value = false
        }
    }
}
