/*
 * Adapts a per-channel span function to the index-based call a lazy grid makes, passing the span
 * scope through; index 3 yields span(scope, items[3]).
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanmeren.app.data.model.LiveChannel

class ChannelSpanLookup(
    private val span: (LazyGridItemSpanScope, LiveChannel) -> GridItemSpan,
    private val items: List<LiveChannel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
