/*
 * Wraps the Live TV home banner as a lazy-list item, forwarding its click callback.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LiveTvItem(
    onLiveTvClick: () -> Unit
) {
    LiveTvHomeBanner(onLiveTvClick)
}
