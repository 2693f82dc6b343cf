/*
 * Suspends until the pager has finished animating its scroll to the requested page index.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
